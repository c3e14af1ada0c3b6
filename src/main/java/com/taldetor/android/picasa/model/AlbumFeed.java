/*
 * executeGet sends a GET for the given PicasaUrl through the transport and parses the answer into
 * this class. The feed's author and entry elements fill the @Key fields, with one PhotoEntry for
 * each entry.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

    /**
     * An album's feed: its photos; no entry leaves photos null.
     */
    public class AlbumFeed {
      @Key
      public Author author;
      @Key("entry")
      public List<PhotoEntry> photos;

      public static AlbumFeed executeGet(HttpTransport transport, PicasaUrl url) throws IOException {
        HttpRequest request = transport.buildGetRequest();
        request.url = url;
        return request.execute().parseAs(AlbumFeed.class);
      }
    }
