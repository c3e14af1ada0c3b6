package com.taldetor.android.picasa.model;

import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.util.List;

    /**
     * The XML namespaces of the Picasa Web Albums feeds, and their links.
     */
    public class Util {
      /**
       * Aliases of the element names in the model classes: none for Atom, "gphoto" and "media".
       */
      public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY = new XmlNamespaceDictionary();
      static {
        // The empty alias makes Atom the default namespace, so model keys without a prefix name
        // Atom elements. Keys for "gphoto:" and "media:" elements rely on the other two aliases.
        NAMESPACE_DICTIONARY.addNamespace("", "http://www.w3.org/2005/Atom");
        NAMESPACE_DICTIONARY.addNamespace("gphoto", "http://schemas.google.com/photos/2007");
        NAMESPACE_DICTIONARY.addNamespace("media", "http://search.yahoo.com/mrss/");
      }

      /**
       * Atom link.
       */
      public static class Link {
        @Key("@rel")
        public String rel;
        @Key("@href")
        public String href;
      }

      /**
       * The href of the first link with that rel, or null.
       */
      static String find(List<Link> links, String rel) {
        // A null list, no match, or a matching link without an href all give null. rel must not be
        // null, while links whose rel is null are passed over.
        if (links != null) {
          for (Link link : links) {
            if (rel.equals(link.rel)) {
              return link.href;
            }
          }
        }
        return null;
      }
    }
