// Stand-in for the Kaltura Java client library (not served here): a user (of the partner).
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class User extends BaseUser {
  private String roleIds;
}
