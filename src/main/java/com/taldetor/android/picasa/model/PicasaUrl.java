/*
 * Adds to GoogleUrl a factory that joins a path onto the fixed data root; the constructor takes
 * any full URL unchanged.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.googleapis.GoogleUrl;

    /**
     * Picasa Web Albums data API URL.
     */
    public class PicasaUrl extends GoogleUrl {

      /**
       * The root ends in a slash, so relative paths should not start with one.
       */
      private static final String ROOT_URL = "https://picasaweb.google.com/data/";

      public PicasaUrl(String url) {
        super(url);
      }

      /**
       * E.g. "feed/api/user/default" gives https://picasaweb.google.com/data/feed/api/user/default.
       */
      public static PicasaUrl relativeToRoot(String relativePath) {
        return new PicasaUrl(ROOT_URL + relativePath);
      }
    }
