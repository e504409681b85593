package com.ixsadex.connector.plugins.ldapacls.exporter;

/**
 * The type of an ACL document, written to its type_s field as the label. A DN or SID document of
 * a user or group takes its type's label with "-dn" or "-sid" appended, so USER_DN and
 * LDAP_GROUP_DN carry those labels.
 */
public enum LdapTypeEnum {
  USER("user"),
  LDAP_GROUP("ldap-group"),
  USER_DN("user-dn"),
  LDAP_GROUP_DN("ldap-group-dn"),
  USER_UPN("user-upn"),
  USER_MAIL("user-mail"),
  AZURE_USER("azure-user"),
  AZURE_USER_UPN("azure-user-upn"),
  AZURE_USER_MAIL("azure-user-mail"),
  AZURE_ONPREM_USER("azure-onprem-user"),
  AZURE_GROUP("azure-group"),
  AZURE_ONPREM_GROUP("azure-onprem-group"),
  AZURE_ONPREM_GROUP_SID("azure-onprem-group-sid");

  public final String label;

  LdapTypeEnum(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
