// Stand-in for the connector host's plugin API: an input stream that carries its content type.
package com.ixsadex.fusion.connector.plugin.api.content;

import java.io.FilterInputStream;
import java.io.InputStream;

public class MetadataEnabledInputStream extends FilterInputStream {

  private final String contentType;

  public MetadataEnabledInputStream(InputStream in, String contentType) {
    super(in);
    this.contentType = contentType;
  }

  public String getContentType() {
    return contentType;
  }
}
