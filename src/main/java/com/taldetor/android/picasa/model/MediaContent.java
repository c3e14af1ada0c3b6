/*
 * Media content link, read from the type and url attributes of its element.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.util.Key;

    /**
     * Media content link.
     */
    public class MediaContent {
      @Key("@type")
      public String type;
      @Key("@url")
      public String url;
    }
