/*
 * Holds an author's name read from a feed's name element.
 */
package com.taldetor.android.picasa.model;

import com.google.api.client.util.Key;

    /**
     * Author.
     */
    public class Author {
      @Key
      public String name;
    }
