// Stand-in for the Kaltura Java client library (not served here): the filter of category.list.
package com.kaltura.client.types;

public class CategoryFilter {
  private String idIn;

  public void setIdIn(String idIn) {
    this.idIn = idIn;
  }
}
