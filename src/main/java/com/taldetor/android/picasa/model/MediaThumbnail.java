/*
 * Thumbnail link whose address comes from the element's url attribute.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.util.Key;

    /**
     * Media thumbnail link.
     */
    public class MediaThumbnail {
      @Key("@url")
      public String url;
    }
