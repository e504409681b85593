// Stand-in for the Kaltura Java client library (not served here): the filter of categoryEntry.list.
package com.kaltura.client.types;

public class CategoryEntryFilter {
  private String entryIdEqual;

  public void setEntryIdEqual(String entryIdEqual) {
    this.entryIdEqual = entryIdEqual;
  }
}
