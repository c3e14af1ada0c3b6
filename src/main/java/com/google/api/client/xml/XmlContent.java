package com.google.api.client.xml;

import com.google.api.client.http.HttpContent;

/**
 * Base class for XML content.
 */
@Deprecated
public abstract class XmlContent implements HttpContent {

  /** XML namespace dictionary. */
  public XmlNamespaceDictionary namespaceDictionary;

  @Override
  public String getEncoding() {
    // Returning null reports no content encoding, so the XML body is sent as is.
    return null;
  }

  @Override
  public long getLength() {
    // A length of -1 means the size is unknown until the content is written.
    return -1L;
  }

}
