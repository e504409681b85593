// Stand-in for the Kaltura Java client library (not served here): the filter of metadata.list.
package com.kaltura.client.types;

public class MetadataFilter {
  private String objectIdEqual;

  public void setObjectIdEqual(String objectIdEqual) {
    this.objectIdEqual = objectIdEqual;
  }
}
