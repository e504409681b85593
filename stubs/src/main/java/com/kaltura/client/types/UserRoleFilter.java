// Stand-in for the Kaltura Java client library (not served here): the filter of userRole.list.
package com.kaltura.client.types;

public class UserRoleFilter {
  private String nameEqual;

  public void setNameEqual(String nameEqual) {
    this.nameEqual = nameEqual;
  }
}
