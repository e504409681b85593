package com.ixsadex.connector.plugins.ldapacls;

/**
 * What happened to a user or group to cause us to fetch it and send it over to fusion.
 */
public enum LdapChangeType {
  /**
   * Constant order fixes ordinal() and compareTo, so append new constants last.
   */
  CREATE, UPDATE, DELETE, REMOVE_GROUP_MEMBERSHIP, ADD_GROUP_MEMBERSHIP;
}
