package com.ixsadex.connector.plugins.ldapacls;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Represents an abstraction for functionality between LDAP and Azure AD so that this thing can fetch
 * users and groups and then transmit them to fusion.
 */
public interface LdapComponent extends AutoCloseable {

  /**
   * On ldap side we need to open a connection to the ldap environment, on azure we need to do some kind of auth
   */
  void open() throws Exception;

  /**
   * Resolves the domain DN for the given netbios domain.
   * @param netbiosDomain the netbios domain to look up.
   */
  String getDnFromNetbiosDomain(String netbiosDomain) throws Exception;

  /**
   * Resolves the netbios domain for a domain DN such as DC=example,DC=com.
   * @param domainDn the domain DN to look up.
   */
  String getNetbiosDomainFromDomainDn(String domainDn) throws Exception;

  /**
   * Resolves the netbios domain for a fully qualified domain name.
   */
  String getNetbiosDomainFromFqdn(String fqdn) throws Exception;

  /**
   * Get a page of users from "ldap" or whatever way we retrieve users.
   * @param searchbase Which directory to start looking for users at. Ldap needs this. Azure can use $filter to handle this concern.
   * @param pageSize How many users to retrieve
   * @param activeDirectoryPaginationPage While ldap handles this perfectly, Azure uses a "pagination link" that points to the
   *                                      next page.
   * @param userCallback receives each user that is found.
   */
  Optional<byte[]> getUsers(String searchbase, int pageSize, byte[] activeDirectoryPaginationPage, Consumer<LdapObject> userCallback) throws Exception;

  /**
   * Get a page of groups from "ldap" or whatever way we retrieve groups. Look @ {@link LdapComponent#getUsers(String, int, byte[], Consumer)} for more info.
   */
  Optional<byte[]> getGroups(String searchbase, int pageSize, byte[] activeDirectoryPaginationPage, Consumer<LdapObject> groupCallback) throws Exception;
}
