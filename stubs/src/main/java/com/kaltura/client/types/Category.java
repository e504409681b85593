// Stand-in for the Kaltura Java client library (not served here): a category.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class Category {
  private Integer id;
  private String name;
  private String fullName;
  private String owner;
}
