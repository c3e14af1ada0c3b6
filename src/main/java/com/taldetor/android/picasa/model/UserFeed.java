package com.taldetor.android.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

    /**
     * A user's feed: one page of the user's albums.
     */
    public class UserFeed {
      @Key
      public Author author;
      /**
       * Null when the page has no entries, as with AlbumFeed.
       */
      @Key("entry")
      public List<AlbumEntry> albums;
      @Key("link")
      public List<Util.Link> links;

      /**
       * The next page of albums, or null on the last page.
       */
      public String getNextLink() {
        return Util.find(links, "next");
      }

      /**
       * Where a new album is posted.
       */
      public String getPostLink() {
        return Util.find(links, "http://schemas.google.com/g/2005#post");
      }

      /**
       * Reads one page of albums; follow getNextLink for the rest.
       */
      public static UserFeed executeGet(HttpTransport transport, PicasaUrl url) throws IOException {
        HttpRequest request = transport.buildGetRequest();
        request.url = url;
        return request.execute().parseAs(UserFeed.class);
      }
    }
