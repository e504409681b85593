// Stand-in for the Kaltura Java client library (not served here): a user's membership of a category.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class CategoryUser {
  private Integer categoryId;
  private String userId;
}
