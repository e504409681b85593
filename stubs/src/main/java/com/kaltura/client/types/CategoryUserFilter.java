// Stand-in for the Kaltura Java client library (not served here): the filter of categoryUser.list.
package com.kaltura.client.types;

public class CategoryUserFilter {
  private String categoryIdIn;

  public void setCategoryIdIn(String categoryIdIn) {
    this.categoryIdIn = categoryIdIn;
  }
}
