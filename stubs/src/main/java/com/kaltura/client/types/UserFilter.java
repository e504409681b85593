// Stand-in for the Kaltura Java client library (not served here): the filter of user.list.
package com.kaltura.client.types;

public class UserFilter {
  private String roleIdsEqual;

  public void setRoleIdsEqual(String roleIdsEqual) {
    this.roleIdsEqual = roleIdsEqual;
  }
}
