/*
 * A plain holder with no logic: each field is null until its setter runs. Nothing ties the fields
 * together or checks them, so an item may be only partly filled.
 */
package com.taldetor.android.picasa.model;

    /**
     * One picture of a grid: an album cover or a photo.
     */
    public class PicasaItem {
      private String id;
      private String title;
      private String url;
      private String thumb;

      public String getId() {
        return id;
      }

      public void setId(String id) {
        this.id = id;
      }

      public String getTitle() {
        return title;
      }

      public void setTitle(String title) {
        this.title = title;
      }

      public String getUrl() {
        return url;
      }

      public void setUrl(String url) {
        this.url = url;
      }

      public String getThumb() {
        return thumb;
      }

      public void setThumb(String thumb) {
        this.thumb = thumb;
      }
    }
