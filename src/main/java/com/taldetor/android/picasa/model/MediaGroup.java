/*
 * Holds a feed entry's media:content and media:thumbnail elements as parsed objects.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.util.Key;

    /**
     * Media group.
     */
    public class MediaGroup {
      @Key("media:content")
      public MediaContent content;
      @Key("media:thumbnail")
      public MediaThumbnail thumbnail;
    }
