package com.taldetor.android.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;

import java.io.IOException;
import java.util.List;

    /**
     * Album entry of a user's feed.
     */
    public class AlbumEntry {
      /**
       * With no name, the element is the field's own name.
       */
      @Key
      public String title;
      @Key("gphoto:id")
      public String albumId;
      /**
       * "public" or "private".
       */
      @Key("gphoto:access")
      public String access;
      @Key("media:group")
      public MediaGroup mediaGroup;
      @Key("link")
      public List<Util.Link> links;

      /**
       * The album's own feed, where its photos are read and posted.
       */
      public String getFeedLink() {
        // The rel of an album's own photo feed.
        return Util.find(links, "http://schemas.google.com/g/2005#feed");
      }

      /**
       * Posts the album as an Atom entry to the user feed's post link; answers the album created.
       */
      public static AlbumEntry executeInsert(HttpTransport transport, AlbumEntry album, String postLink) throws IOException {
        AtomContent content = new AtomContent();
        // The prefixes in the @Key names (gphoto:, media:) are written with the namespaces of
        // Util.NAMESPACE_DICTIONARY.
        content.namespaceDictionary = Util.NAMESPACE_DICTIONARY;
        content.entry = album;
        HttpRequest request = transport.buildPostRequest();
        request.setUrl(postLink);
        request.content = content;
        // The answer is the stored album, carrying the albumId the server assigned.
        return request.execute().parseAs(AlbumEntry.class);
      }
    }
