package com.ixsadex.connector.plugins.ldapacls;

/**
 * Represents a change to an LDAP object together with the kind of change.
 */
public class LdapChange {

  private final LdapChangeType ldapChangeType;
  private final LdapObject ldapObject;

  /**
   * Neither argument is checked for null, and both stay fixed after construction.
   */
  public LdapChange(LdapChangeType ldapChangeType, LdapObject ldapObject) {
    this.ldapChangeType = ldapChangeType;
    this.ldapObject = ldapObject;
  }

  public LdapChangeType getLdapChangeType() {
    return ldapChangeType;
  }

  public LdapObject getLdapObject() {
    return ldapObject;
  }

  @Override
  public String toString() {
    return "LdapChange{" +
        "ldapChangeType=" + ldapChangeType +
        ", ldapObject=" + ldapObject +
        '}';
  }
}
