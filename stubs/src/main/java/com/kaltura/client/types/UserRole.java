// Stand-in for the Kaltura Java client library (not served here): a user role.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class UserRole {
  private Integer id;
  private String name;
}
