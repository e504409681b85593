// Stand-in for the Kaltura Java client library (not served here): an entry's place in a category.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class CategoryEntry {
  private Integer categoryId;
  private String entryId;
}
