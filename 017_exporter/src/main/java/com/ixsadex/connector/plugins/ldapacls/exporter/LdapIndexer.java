package com.ixsadex.connector.plugins.ldapacls.exporter;

/**
 * Interface for LDAP indexers
 */
public interface LdapIndexer {

  /**
   * Index objects from LDAP/AD
   * @param exporter LDAPExporter to fetch data from LDAP/AD
   * @param skipUsers Set to true to skip exporting users
   * @param skipGroups Set to true to skip exporting groups
   */
  void index(LdapExporter exporter, boolean skipUsers, boolean skipGroups) throws Exception;
}
