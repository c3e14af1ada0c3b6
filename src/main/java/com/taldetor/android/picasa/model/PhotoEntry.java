package com.taldetor.android.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.MultipartRelatedContent;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

    /**
     * Photo entry of an album's feed.
     */
    public class PhotoEntry {
      @Key
      public String title;
      @Key("gphoto:id")
      public String photoId;
      @Key("media:group")
      public MediaGroup mediaGroup;

      /**
       * Reads the picture at photoUrl and posts it to the album feed as a multipart/related
       * request: an Atom entry with the caption as title, then the picture; answers the photo
       * created.
       */
      public static PhotoEntry executeInsert(HttpTransport transport, String feedLink, URL photoUrl, String caption) throws IOException {
        PhotoEntry photo = new PhotoEntry();
        // The caption becomes the photo's title.
        photo.title = caption;
        AtomContent atom = new AtomContent();
        atom.namespaceDictionary = Util.NAMESPACE_DICTIONARY;
        atom.entry = photo;
        // The picture is streamed from photoUrl into the request. Type and length come from that
        // connection; an unknown length is -1.
        URLConnection connection = photoUrl.openConnection();
        InputStreamContent media = new InputStreamContent();
        media.inputStream = connection.getInputStream();
        media.type = connection.getContentType();
        media.length = connection.getContentLength();
        HttpRequest request = transport.buildPostRequest();
        request.setUrl(feedLink);
        // forRequest makes this multipart the request's content.
        MultipartRelatedContent content = MultipartRelatedContent.forRequest(request);
        // The Atom entry must come before the picture.
        content.parts.add(atom);
        content.parts.add(media);
        return request.execute().parseAs(PhotoEntry.class);
      }
    }
