// Stand-in for the Kaltura Java client library (not served here): the fields every user has.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class BaseUser {
  private String id;
  private String screenName;
  private String email;
}
