/*
 * Answers user, group, SID and domain-name queries against an Active Directory style server
 * through the UnboundID SDK, streaming results to consumers the caller supplies. open() connects
 * and binds one connection and builds the connection pool from it. Most queries then go through
 * search(SearchRequest), which borrows a pooled connection, collects entries with a
 * SearchResultCollector listener and rebuilds a SearchResult from them. Translations between
 * NetBIOS names, domain DNs and FQDNs come from the CN=Partitions configuration container and are
 * kept in three bounded caches, while a memoized supplier loads the full domain map once. Bulk
 * reads use the simple paged results control, and attribute values returned in ranges are
 * completed by follow-up base-scope searches for each entry. open() must run before any pooled
 * call, and close() releases the pool.
 */
package com.ixsadex.connector.plugins.ldapacls.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.LdapAttributeRange;
import com.ixsadex.connector.plugins.ldapacls.LdapChange;
import com.ixsadex.connector.plugins.ldapacls.LdapChangeType;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.LdapObjectIdentifier;
import com.ixsadex.connector.plugins.ldapacls.config.LDAPConfig;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Must declare the AD settings for a particular forest/global instance.
 */
public class UnboundidLdapComponent implements LdapComponent {

  private static final Logger logger = LoggerFactory.getLogger(UnboundidLdapComponent.class);
  /**
   * Base attribute set for getUsers. getUsers copies it into a new set before adding the
   * configured extra attributes, so those calls leave this shared set unchanged.
   */
  public static final HashSet<String> USER_ATTRIBUTES_TO_FETCH = Sets.newHashSet(
          "userPrincipalName",
          "sAMAccountName",
          "whenChanged",
          "memberOf",
          "objectSid");

  /**
   * Assigned by open() and used by every pooled search, so open() must run before any pooled
   * query. close() checks it for null before closing.
   */
  private LDAPConnectionPool ldapConnectionPool;
  /**
   * Source of standalone connections. open() uses one to seed the pool, and the global-catalog
   * lookups and getDomainsImpl each take one per call, connect and bind it through
   * openLdapConnection, and close it themselves.
   */
  private final Provider<LDAPConnection> ldapConnectionProvider;
  /**
   * Active Directory settings group from LDAPConfig. Host, ports, bind credentials, base DNs,
   * filters and extra attribute names are all read from here at call time.
   */
  private final LDAPConfig.Properties ldapProperties;

  /**
   * Maps a NetBIOS domain name to its domain DN and is filled by getDnFromNetbiosDomain. Guava
   * evicts entries once more than 10,000 are held.
   */
  private final Cache<String, String> domainNetbiosToDNCache =
      CacheBuilder.newBuilder().maximumSize(10_000).build();

  /**
   * Maps a domain DN to its NetBIOS name and is filled by getNetbiosDomainFromDomainDn. Keys are
   * exact strings, so the lower-cased DNs from retrieveGroups and the configured base DN from
   * getNetbiosDomainForGroup are cached separately.
   */
  private final Cache<String, String> domainDNToNetbiosCache =
      CacheBuilder.newBuilder().maximumSize(10_000).build();

  /**
   * Maps an FQDN to its NetBIOS name and is filled by getNetbiosDomainFromFqdn, with the same
   * 10,000-entry bound.
   */
  private final Cache<String, String> domainFQDNToNetbiosCache =
      CacheBuilder.newBuilder().maximumSize(10_000).build();

  /**
   * Loads the domain-DN to NetBIOS map on the first get() and returns that same map on every later
   * call. getDomains and getNetbiosDomainForDn both read it.
   */
  private final Supplier<SortedMap<String, String>> domainSupplier = Suppliers.memoize(() -> {
    try {
      return this.getDomainsImpl();
    } catch (Exception e) {
      // On failure null is returned and memoized, so the load is not retried.
      // getNetbiosDomainForDn treats null as no match, and getDomains hands it on to its caller.
      logger.error("Criticial error - could not get domains for ldap instance.", e);
      return null;
    }
  });

  //TODO: figure out how to support these in unboundid impl
  private final boolean isTokenGroups;
  /**
   * Together with isTokenGroups, these flags choose the group lookup strategy in
   * retrieveGroupsForUser and the attributes read in getUserDnAndPrimaryGroups. The constructor
   * sets token groups on and both of these off.
   */
  private final boolean isRecursive;
  private final boolean isInChain;

  @Inject
  public UnboundidLdapComponent(LDAPConfig ldapConfig, Provider<LDAPConnection> ldapConnectionProvider) {
    this.ldapConnectionProvider = ldapConnectionProvider;
    ldapProperties = ldapConfig.activeDirectoryLdapSettings();

    //TODO how to support these?
    this.isTokenGroups = true;
    this.isRecursive = false;
    this.isInChain = false;
  }

  @Override
  public void open() throws Exception {
    // globalCatalogIsOk is true here, so openLdapConnection uses the configured host and port and
    // binds before the pool is built.
    final LDAPConnection ldapConnection = ldapConnectionProvider.get();
    try {
      openLdapConnection(ldapConnection, true);
      // The pool is created from the already connected and bound connection and is sized by the
      // configured initial and maximum counts.
      this.ldapConnectionPool = new LDAPConnectionPool(ldapConnection, ldapProperties.connectionPoolInitial(), ldapProperties.connectionPoolMax());
    } catch (Exception e) {
      // If connect, bind or pool creation throws, the connection is closed before rethrowing, and
      // ldapConnectionPool stays unassigned.
      ldapConnection.close();
      throw e;
    }
  }

  @Override
  public void close() {
    if (ldapConnectionPool != null) {
      ldapConnectionPool.close();
    }
    // Cache.cleanUp only performs pending maintenance, so the cached translations stay in place.
    this.domainNetbiosToDNCache.cleanUp();
    this.domainDNToNetbiosCache.cleanUp();
    this.domainFQDNToNetbiosCache.cleanUp();
  }

  @Override
  public String getDnFromNetbiosDomain(String netbiosDomain) throws Exception {
    // A cache hit returns at once. On a miss the lookup runs on a connection chosen by the
    // global-catalog setting, and the answer is cached and then read back.
    String dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
    if (dn == null) {
      if (ldapProperties.useGlobalCatalog()) {
        // In global-catalog mode a fresh connection is opened with globalCatalogIsOk false.
        // openLdapConnection then uses the fixed LDAP or LDAPS port instead of the configured one,
        // and try-with-resources closes the connection afterwards.
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          // An unknown name makes queryLDAPForDomainDN return an empty string, and that empty
          // string is cached, so repeated misses do not query again.
          domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, mainLdapConnection));
        }
      } else {
        // Otherwise a pooled connection is borrowed and released in the finally block, even when
        // the query throws.
        final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
      logger.debug("Fetched and cached DN={} of netbiosDomain={}", dn, netbiosDomain);
    }
    return dn;
  }

  @Override
  public String getNetbiosDomainFromDomainDn(String dn) throws Exception {
    // Follows the same cache, connection and release pattern as getDnFromNetbiosDomain, keyed by
    // domain DN. A DN with no matching partition caches the empty string that
    // queryLDAPForNetbiosNameFromDN returns.
    String netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
    if (netbiosDomain == null) {
      if (ldapProperties.useGlobalCatalog()) {
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, mainLdapConnection));
        }
      } else {
        final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
      logger.debug("Fetched and cached netbiosDomain={} of DN={}", netbiosDomain, dn);
    }
    return netbiosDomain;
  }

  @Override
  public String getNetbiosDomainFromFqdn(String fqdn) throws Exception {
    // Follows the same pattern again, keyed by DNS name. It is used when no NetBIOS name can be
    // derived from an entry's DN.
    String netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
    if (netbiosDomain == null) {
      if (ldapProperties.useGlobalCatalog()) {
        try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
          openLdapConnection(mainLdapConnection, false);
          domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, mainLdapConnection));
        }
      } else {
        final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
        try {
          domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, ldapConnection));
        } finally {
          ldapConnectionPool.releaseConnection(ldapConnection);
        }
      }
      netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
      logger.debug("Fetched and cached netbiosDomain={} of FQDN={}", netbiosDomain, fqdn);
    }

    return netbiosDomain;
  }

  @Override
  public void retrieveGroupsForUser(LdapObjectIdentifier userObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    final StringBuilder userDnUnEscaped = new StringBuilder();

    // The user's DN comes back through the StringBuilder. The returned set carries group DNs read
    // from memberOf and, in in-chain or recursive mode, the primary group.
    Set<String> dnGroups = getUserDnAndPrimaryGroups(userObjectIdentifier, userDnUnEscaped);

    //TODO will user dn by escaped?
    final String userDn = LdapUtil.escapeRemainingCharsFromDN(userDnUnEscaped.toString());

    // Token-groups mode reads the user's tokenGroups SIDs and resolves them to groups with a paged
    // SID search. A blank DN skips the lookup, so the consumer receives nothing.
    if (isTokenGroups) {
      if (StringUtils.isNotBlank(userDn)) {
        retrieveGroupsUsingTokenGroups(userDn, groupConsumer);
      }
    } else if (isInChain) {
      if (StringUtils.isNotBlank(userDn)) {
        getGroupsUsingInChainQuery(userDn, groupConsumer);
      }

    } else if (isRecursive) {
      // Recursive mode walks memberOf upward from each direct group, collecting each ancestor DN
      // once, and then resolves the whole set in a single OR search.
      Set<String> resultGroupsDns = Sets.newHashSet();
      for (String groupName : dnGroups) {
        getAllParentGroups(groupName, resultGroupsDns);
      }

      resolveGroupsFromDNs(resultGroupsDns, groupConsumer);
    }
  }

  @Override
  public String getDnBySamAccountName(LdapObjectIdentifier objectIdentifier) throws Exception {
    //TODO need to have a maintained cache of user's sam account name to dn

    String domainDn = StringUtils.isBlank(objectIdentifier.getNetbiosDomain()) ? ldapProperties.baseDn()
            : getDnFromNetbiosDomain(objectIdentifier.getNetbiosDomain());

    // The first attempt matches sAMAccountName exactly anywhere under domainDn, which is the
    // configured base DN when the identifier's NetBIOS domain is blank. Only distinguishedName is
    // requested.
    Filter samFilter = Filter.createEqualityFilter("sAMAccountName", objectIdentifier.getSamAccountName());

    SearchResult searchResult = search(new SearchRequest( domainDn
                    , SearchScope.SUB
                    , samFilter
                    , "distinguishedName"));

    // With no sAMAccountName match, the same value is tried against cn. If that also finds
    // nothing, an exception is thrown.
    if (searchResult.getEntryCount() <= 0) {
      //TODO: not all objects have sAMAccountName attribute. Need to figure out the search in this case
      samFilter = Filter.createEqualityFilter("cn", objectIdentifier.getSamAccountName());
      searchResult = search(new SearchRequest(domainDn
              , SearchScope.SUB
              , samFilter
              , "distinguishedName"));
      if (searchResult.getEntryCount() <= 0) {
        throw new Exception("Could not find DN from {} " + objectIdentifier);
      }
    }

    // With several matches, the first entry in the server's result order wins.
    return searchResult.getSearchEntries().get(0).getAttributeValue("distinguishedName");
  }

//TODO: do we use this?
  @Override
  public String getSamAccountNameByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
    // Finds the entry by exact distinguishedName under domainDn and returns its sAMAccountName,
    // which is null if the entry has none. No match throws.
    Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    SearchResult searchResult = search(domainDn, samFilter);

    if (searchResult.getEntryCount() <= 0) {
      throw new Exception("Could not find samAccountName from DN " + objectIdentifier.getDn());
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("sAMAccountName");
  }

  /**
   * Subtree search helper that requests only sAMAccountName. getSamAccountNameByDn uses it.
   */
  private SearchResult search(final String domainDn, final Filter samFilter) throws Exception {
    return search(new SearchRequest( domainDn
                    , SearchScope.SUB
                    , samFilter
                    , "sAMAccountName"));
  }

  /**
   * A DN on the identifier takes priority. Otherwise both the NetBIOS domain and the
   * sAMAccountName must be non-blank so the DN can be searched for, or an unchecked exception is
   * thrown.
   */
  private String resolveGroupDnByObjectIdentifier(LdapObjectIdentifier groupObjectIdentifier) throws Exception {
    if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
      return groupObjectIdentifier.getDn();
    } else if (StringUtils.isNotBlank(groupObjectIdentifier.getNetbiosDomain()) && StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
      return getDnBySamAccountName(groupObjectIdentifier);
    } else {
      throw new RuntimeException("Must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");
    }
  }
  
  @Override
  public void retrieveGroupsForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    // Each DN in the group's memberOf values, its direct parents only, goes to the consumer as a
    // DN-only identifier.
    final String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
    for (String nestedGroupDn : getGroupsOfGroupUsingMemberOf(groupDn)) {
      groupConsumer.accept(LdapObjectIdentifier.createFromDn(nestedGroupDn));
    }
  }

  @Override
  public void retrieveMembersForLdapGroup(LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    final String groupDn = resolveGroupDnByObjectIdentifier(groupObjectIdentifier);
    // Reads the member attribute of the first group matched by LdapUtil's DN filter under the base
    // DN. A group that is not found produces no callbacks.
    SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForGroupsWithDN(groupDn), "member"));
    if (searchResult.getSearchEntries().isEmpty()) {
      return;
    }
    // An entry without member values yields null from getAttributeValues, and the Optional turns
    // that null into an empty stream.
    Stream.of(Optional.ofNullable(searchResult.getSearchEntries().get(0).getAttributeValues("member")).orElse(new String[0]))
            .map(g -> LdapObjectIdentifier.createFromDn(g))
            .forEach(groupConsumer);
  }

  @Override
  public void retrieveUsersForLdapGroup(String netbiosDomain, LdapObjectIdentifier groupObjectIdentifier, Consumer<LdapObjectIdentifier> userConsumer) throws Exception {
    final String groupDn;
    if (StringUtils.isNotBlank(groupObjectIdentifier.getDn())) {
      groupDn = groupObjectIdentifier.getDn();
    } else if (StringUtils.isNotBlank(groupObjectIdentifier.getSamAccountName())) {
      groupDn = getDnBySamAccountName(groupObjectIdentifier);
    } else {
      throw new RuntimeException("In order to call retrieveUsersForLdapGroup, must supply either the group [DN] or the group's {netbiosDomain, samAccountName}.");

    }
    // Each user is reported with the caller's netbiosDomain argument, not one derived from the
    // user entry.
    for (String userSamAccountName : getUsersOfGroupUsingSamAccountName(groupDn)) {
      userConsumer.accept(LdapObjectIdentifier.createFromDomainSam(netbiosDomain, userSamAccountName));
    }
  }

  @Override
  public Set<String> getUserAndGroupSidsForUser(LdapObjectIdentifier userIdentifier) throws Exception {
    final Set<String> sids = Sets.newHashSet();
    // Both SID helpers read from this one entry, so the list must include the SID, primaryGroupID
    // and memberOf attributes they use.
    final SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));
    // Adds the user's SID and the primary group SID derived from it.
    sids.addAll(getSidsForUser(userEntry));
    // Adds the SIDs of direct memberOf groups that also match the configured group filter under
    // the group base DN. Nested groups are not followed here.
    sids.addAll(getGroupSidsForUser(userEntry));
    return sids;
  }

  @Override
  public String getSid(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
    final Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    // objectSid is requested with the ;binary option so the raw bytes come back for LdapUtil to
    // convert into string form.
    final SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "objectSid;binary"));

    if (searchResult.getEntryCount() <= 0) {
      throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
    }

    final Attribute binarySid = searchResult.getSearchEntries().get(0).getAttribute("objectSid;binary");
    // An entry found without an objectSid value falls through to the exception below.
    if (binarySid != null && binarySid.getValueByteArray() != null) {
      return LdapUtil.binarySidToStringSid(binarySid.getValueByteArray());
    }

    throw new Exception("Could not find SID for object: " + objectIdentifier.getDn());
  }

  @Override
  public Set<String> getUserAndGroupSidsRecursivelyForUser(LdapObjectIdentifier userIdentifier) throws Exception {
    final Set<String> sids = Sets.newHashSet();
    final SearchResultEntry userEntry = getUserFromLdapByNetbios(userIdentifier, Arrays.asList("objectSid;binary", "distinguishedName", "memberOf", "primaryGroupID"));
    sids.addAll(getSidsForUser(userEntry));
    // Unlike getUserAndGroupSidsForUser, the group SIDs here come from the user's tokenGroups,
    // read on the user DN, rather than from memberOf.
    sids.addAll(retrieveGroupSidsForUserUsingTokenGroups(userEntry.getDN()));
    return sids;
  }

  @Override
  public Set<String> getObjectClassByDn(String domainDn, LdapObjectIdentifier objectIdentifier) throws Exception {
    final Filter samFilter = Filter.createEqualityFilter("distinguishedName", objectIdentifier.getDn());
    final SearchResult searchResult = search(new SearchRequest(domainDn, SearchScope.SUB, samFilter, "objectClass"));

    if (searchResult.getEntryCount() <= 0) {
      throw new Exception("Could not find object class from DN " + objectIdentifier.getDn());
    }

    // Returns every objectClass value of the first entry with that exact DN. A DN that is not
    // found throws.
    return Sets.newHashSet(searchResult.getSearchEntries().get(0).getAttributeValues("objectClass"));
  }

  @Override
  public SortedMap<String, String> getDomains() {
    // Returns null if loading failed on the first call.
    return domainSupplier.get();
  }

  private SortedMap<String, String> getDomainsImpl() throws LDAPException {
    // Keys sort by descending comma count, then alphabetically, so deeper domain DNs come first.
    // For example, DC=child,DC=corp,DC=com (two commas) is ordered before DC=corp,DC=com (one
    // comma). getNetbiosDomainForDn relies on this order to match the most specific domain.
    final SortedMap<String, String> result = Maps.newTreeMap((o1, o2) -> ComparisonChain.start()
            .compare(StringUtils.countMatches(o2, ","), StringUtils.countMatches(o1, ","))
            .compare(o1, o2)
            .result());
    try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
      openLdapConnection(mainLdapConnection, false);
      // Reads each partition entry that has a NetBIOS name from the configuration container under
      // the base DN. It runs on a fresh connection that openLdapConnection binds and
      // try-with-resources closes.
      final SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
              String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()), SearchScope.SUB, "(nETBIOSName=*)", "nETBIOSName", "ncname"));

      // Maps each partition's ncname, which is the domain DN, to its NetBIOS name. A later entry
      // with the same ncname replaces the earlier one.
      searchResult.getSearchEntries().forEach(sre -> result.put(sre.getAttributeValue("ncname"), sre.getAttributeValue("nETBIOSName")));
    }
    return result;
  }

  private String getNetbiosDomainForDn(String dn) {
    // A null map, left by a failed load, means no domain can be matched.
    final SortedMap<String, String> domains = domainSupplier.get();
    if (domains == null) {
      return null;
    }
    // Tests for a case-insensitive suffix in sorted key order. For CN=u,DC=child,DC=corp,DC=com
    // the child domain key is tried first and wins before DC=corp,DC=com could match. Returns null
    // when no domain DN is a suffix.
    for (String domainDn : domains.keySet()) {
      if (StringUtils.endsWithIgnoreCase(dn, domainDn)) {
        return domains.get(domainDn);
      }
    }
    return null;
  }

  @Override
  public void retrieveLdapChanges(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize) throws Exception {
    // Blank user or group base DNs fall back to the configured base DN.
    final String userBaseDn = getUserBaseDn();
    final String groupBaseDn = getGroupBaseDn();

    // The comparison is exact and case-sensitive. When both bases are the same string, the second
    // pass is skipped so entries are not reported twice.
    final boolean userDnDoesntMatchGroupDn = !(userBaseDn.equals(groupBaseDn));

    // For each base, updates are delivered before deletions, and the group base is processed only
    // after the user base.
    retrieveUpdates(since, changes, pageSize, userBaseDn);
    retrieveDeletions(since, changes, pageSize, userBaseDn);
    if (userDnDoesntMatchGroupDn) {
      retrieveUpdates(since, changes, pageSize, groupBaseDn);
      retrieveDeletions(since, changes, pageSize, groupBaseDn);
    }

  }

  private String getGroupBaseDn() {
    String groupBaseDn = ldapProperties.groupBaseDn();
    if (StringUtils.isBlank(groupBaseDn)) {
      groupBaseDn = ldapProperties.baseDn();
    }
    return groupBaseDn;
  }

  private String getUserBaseDn() {
    String userBaseDn = ldapProperties.userBaseDn();
    if (StringUtils.isBlank(userBaseDn)) {
      userBaseDn = ldapProperties.baseDn();
    }
    return userBaseDn;
  }

  /**
   * Probes a single entry with a base-scope search that carries the same control as the Deleted
   * Objects search. Any failure, including no such object, counts as absent.
   */
  private boolean exists(String dn) throws Exception {
    final SearchRequest searchRequest = new SearchRequest(dn, SearchScope.BASE, "(objectClass=*)");
    searchRequest.setControls(new Control("1.2.840.113556.1.4.417"));  // show deleted objects
    searchRequest.setSizeLimit(1);
    try {
      return search(searchRequest).getEntryCount() > 0;
    } catch (Exception e) {
      return false;
    }
  }

  private String getDeletedObjectsDn(String searchBaseDn) throws Exception {
    // Starting from the search base, tries CN=Deleted Objects under each ancestor in turn. For
    // OU=Users,DC=corp,DC=com it probes under OU=Users,DC=corp,DC=com, then DC=corp,DC=com, then
    // DC=com, and stops at the first that exists.
    DN dn = new DN(searchBaseDn);
    while (dn != null && !exists(getDeletedDn(dn))) {
      dn = dn.getParent();
    }
    if (dn == null) {
      // getParent returns null once past the last component, so finding no container at any level
      // ends here.
      throw new Exception("Could not find CN=Deleted Objects in the search base " + searchBaseDn);
    }
    return getDeletedDn(dn);
  }

  private String getDeletedDn(final DN dn) {
    return String.format("CN=Deleted Objects,%s", dn);
  }

  private void retrieveDeletions(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize, String searchBaseDn) throws Exception {
    final String deletedDn = getDeletedObjectsDn(searchBaseDn);
    logger.info("Retrieving deletions from dn={} since {}", deletedDn, since);

    // Matches deleted user or group objects changed at or after since but created before it, so
    // objects both created and deleted within the window are left out. Both timestamps are
    // formatted with LdapUtil's formatter.
    final SearchRequest searchRequest = new SearchRequest(deletedDn, SearchScope.SUB
            , Filter.createANDFilter(
                    Filter.createANDFilter(
                            Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since))
                            , Filter.createNOTFilter(Filter.createGreaterOrEqualFilter("whenCreated", LdapUtil.LDAP_DATETIME_FORMATTER.format(since)))
                    )
                    , Filter.createORFilter(
                            Filter.create(ldapProperties.userFilter())
                            , Filter.create(ldapProperties.groupFilter())
                    )
                    //isDeleted is required and must always be TRUE when searching in the Deleted Objects container.
                    , Filter.createEqualityFilter("isDeleted", "TRUE")
            )
            , "distinguishedName", "objectClass", "sAMAccountName", "whenChanged", "userPrincipalName");

    // A null cookie requests the first page, and each response cookie resumes from where the
    // previous page stopped.
    ASN1OctetString resumeCookie = null;
    do {
      // Controls are rebuilt on each pass because the cookie changes. The paged control is marked
      // critical and is sent alongside the control also used by exists.
      searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true)
              , new Control("1.2.840.113556.1.4.417"));
      searchRequest.setSizeLimit(pageSize * 2);
      final SearchResult searchResult = search(searchRequest);
      for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
        // For servers that are not AD this is an empty string.
        final String netbiosDomain = getNetbiosDomainForSearchResult(searchResultEntry);

        // Deletions carry no userPrincipalName in the identifier, even though it is requested for
        // the domain lookup.
        changes.accept(new LdapChange(LdapChangeType.DELETE, LdapObject.instance()
                .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, searchResultEntry.getAttributeValue("sAMAccountName")
                        , searchResultEntry.getDN(), null))
                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))));
      }

      // A missing response control, or one reporting no more results, ends the loop. A
      // REFERRAL_LIMIT_EXCEEDED result from search carries no controls and so also ends it.
      final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        resumeCookie = responseControl.getCookie();
      } else {
        resumeCookie = null;
      }
    } while (resumeCookie != null);
  }

  private String getNetbiosDomainForSearchResult(SearchResultEntry searchResultEntry) throws Exception {
    // Starts as an empty string, so servers that are not AD report an empty domain rather than
    // null.
    String netbiosDomain = "";
    if (ldapProperties.activeDirectory()) { // TODO: not needed for OpenLDAP
      // Resolution order is the configured NetBIOS domain, then the domain map by DN suffix, then
      // a partition lookup by the FQDN taken from userPrincipalName or from the DN's DC
      // components.
      netbiosDomain = ldapProperties.adNetbiosDomain();
      if (StringUtils.isBlank(netbiosDomain)) {
        netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
        if (StringUtils.isBlank(netbiosDomain)) {
          final String fqdn = getFqdn(searchResultEntry, searchResultEntry.getAttributeValue("userPrincipalName"));
          // A blank FQDN skips the lookup and leaves the result null or empty.
          if (StringUtils.isNotBlank(fqdn)) {
            netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
          }
        }
      }
    }
    return netbiosDomain;
  }

  private void retrieveUpdates(OffsetDateTime since, Consumer<LdapChange> changes, int pageSize, String baseDn) throws Exception {
    logger.info("Retrieving updates from dn={} since {}", baseDn, since);

    // Combines the fixed attributes needed to build the change with any configured extra
    // attributes. The set removes duplicates between the two.
    final Set<String> attributesToFetch = Sets.newHashSet("distinguishedName"
            , "objectClass", "sAMAccountName", "memberOf", "member", "whenChanged"
            , "userPrincipalName", "objectSid");

    if (ldapProperties.additionalAttributes() != null) {
      attributesToFetch.addAll(ldapProperties.additionalAttributes());
    }

    // Selects users or groups under baseDn whose whenChanged is at or after since. Unlike
    // deletions, newly created objects are included.
    final SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB
            , Filter.createANDFilter(
                    Filter.createGreaterOrEqualFilter("whenChanged", LdapUtil.LDAP_DATETIME_FORMATTER.format(since))
                    , Filter.createORFilter(
                            Filter.create(ldapProperties.userFilter())
                            , Filter.create(ldapProperties.groupFilter())
                    )
            )
            , attributesToFetch.toArray(new String[0]));

    ASN1OctetString resumeCookie = null;
    do {
      // Both controls are rebuilt each pass so the latest cookie is sent.
      searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true)
              , new Control("1.2.840.113556.1.4.802")         // LDAP_SERVER_RANGE_OPTION_OID
      );
      searchRequest.setSizeLimit(pageSize * 2);
      final SearchResult searchResult = search(searchRequest);

      for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
        // Maps base attribute names to the ranged attribute objects found in this entry.
        // Attributes returned whole are absent from the map.
        final Map<String, LdapAttributeRange> rangedAttributes = createLdapAttributeRangeMap(searchResultEntry);

        final Map<String, List<String>> attrsMap = Maps.newHashMap();
        if (ldapProperties.additionalAttributes() != null) {
          for (String nextAttrName : ldapProperties.additionalAttributes()) {
            final String attrNameToUse;
            // A ranged attribute is read under its index-0 name from this entry. attrsMap is keyed
            // by the plain configured name so later ranges can be appended to it.
            if (rangedAttributes.containsKey(nextAttrName)) {
              attrNameToUse = LdapAttributeRange.getNextAttributeName(rangedAttributes
                      .get(nextAttrName), 0);
            } else {
              attrNameToUse = nextAttrName;
            }
            // Attributes the entry lacks are left out of attrsMap rather than mapped to an empty
            // list.
            final String[] attrValues = searchResultEntry.getAttributeValues(attrNameToUse);
            if (attrValues != null) {
              attrsMap.put(nextAttrName, Arrays.asList(attrValues));
            }
          }
        }

        // In AD FS, if netbios domain hasn't been defined, determine netbios domain from the user dn
        final String netbiosDomain =
                getNetbiosDomainForGroup(baseDn, searchResultEntry);

        // memberOf and member use the same index-0 name choice, and an absent attribute becomes an
        // empty set.
        final String memberOfAttrName = rangedAttributes.containsKey("memberOf") ?
                LdapAttributeRange.getNextAttributeName(rangedAttributes.get("memberOf"), 0)
                : "memberOf";

        final Set<String> memberOf = (searchResultEntry.hasAttribute(memberOfAttrName)) ?
                Sets.newHashSet(searchResultEntry.getAttributeValues(memberOfAttrName))
                : Collections.emptySet();

        final String memberAttrName = rangedAttributes.containsKey("member") ?
                LdapAttributeRange.getNextAttributeName(rangedAttributes.get("member"), 0)
                : "member";
        final Set<String> members = (searchResultEntry.hasAttribute(memberAttrName)) ?
                Sets.newHashSet(searchResultEntry.getAttributeValues(memberAttrName))
                : Collections.emptySet();

        // Fetches ranges 1 onward for each ranged attribute of this entry and merges them into
        // memberOf, members and attrsMap. This happens before the change is emitted, so the
        // consumer sees the merged values.
        fetchRemainingRangedLdapAttrs(pageSize, resumeCookie, searchRequest, rangedAttributes,
                attrsMap, memberOf, members);

        // Each changed object is delivered as an UPDATE, with its SID converted from the objectSid
        // bytes.
        changes.accept(new LdapChange(LdapChangeType.UPDATE, LdapObject.instance()
                .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, searchResultEntry.getAttributeValue("sAMAccountName")
                        , searchResultEntry.getDN(),
                        searchResultEntry.getAttributeValue("userPrincipalName")
                ))
                .setMemberOf(memberOf)
                .setMembers(members)
                .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
                .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
                .setAdditionalAttributes(attrsMap)
                .setObjectClasses(Sets.newHashSet(searchResultEntry.getObjectClassValues()))));
      }

      // Uses the same termination rule as retrieveDeletions.
      final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
      if (responseControl != null && responseControl.moreResultsToReturn()) {
        resumeCookie = responseControl.getCookie();
      } else {
        resumeCookie = null;
      }

    } while (resumeCookie != null);
  }

  /**
   * Adds the group and, recursively, all of its parent groups to parentGroupsInfo.
   *
   * @param groupDn
   * @param parentGroupsInfo
   */
  private void getAllParentGroups(final String groupDn, Set<String> parentGroupsInfo) throws Exception {
    // Blank DNs are ignored. The DN is added before its parents are fetched, and parents already
    // in the set are not revisited, so cyclic nesting ends. With A in B and B in A, starting at A
    // adds A, then B, then stops because A is already present.
    if (StringUtils.isNotBlank(groupDn)) {
      parentGroupsInfo.add(groupDn);

      final Set<String> parentGroups = getGroupsOfGroupUsingMemberOf(groupDn);

      for (String group : parentGroups) {
        if (!parentGroupsInfo.contains(group)) {
          getAllParentGroups(group, parentGroupsInfo);
        }
      }
    }
  }

  private Set<String> getGroupsOfGroupUsingMemberOf(String groupDn) throws Exception {
    final Set<String> parentGroups = Sets.newHashSet();
    // Parents are read from the memberOf values of entries matched by LdapUtil's DN filter. Each
    // value of each returned attribute is collected.
    final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForGroupsWithDN(groupDn), "memberOf"));
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (String nextGroup : attribute.getValues()) {
          parentGroups.add(nextGroup);
        }
      }
    }
    return parentGroups;
  }

  private Set<String> getUsersOfGroupUsingSamAccountName(String groupDn) throws Exception {
    final Set<String> users = Sets.newHashSet();
    // Collects the sAMAccountName values of entries matched by LdapUtil's user filter for the
    // group DN under the base DN. The set drops duplicates.
    final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForUsersWithDN(groupDn), "sAMAccountName"));
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (String nextUser : attribute.getValues()) {
          users.add(nextUser);
        }
      }
    }
    return users;
  }

  /**
   * Now that we know the sid of the object and the sid of the primary group (both of which are strings)
   * we can build a search data for primary group and, if found, add it to result. If returnSamAccountName
   * is set, primary group name is returned, otherwise group dn is returned.
   *
   * @param userSid
   * @param primaryGroupId
   * @param returnSamAccountName
   * @return Dn or samAccountName (depending on requirement) of primary group associated with the user
   * @throws Exception
   */
  private String getPrimaryGroupForTheSearchUser(byte[] userSid, String primaryGroupId,
                                                 boolean returnSamAccountName) throws Exception {
    // Missing or empty SID bytes, or a blank primaryGroupID, return null without a search.
    if (userSid != null && userSid.length != 0 && !StringUtils.isBlank(primaryGroupId)) {
      String primaryGroupDN = null;
      String samAccountName = null;
      // LdapUtil builds the filter from the user's SID bytes and primaryGroupID, and the first
      // matching entry is used.
      final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, LdapUtil.createSearchFilterForPrimaryGroup(userSid, primaryGroupId)
              , "sAMAccountName"));

      if (searchResult != null && searchResult.getEntryCount() > 0) {
        final SearchResultEntry entry = searchResult.getSearchEntries().get(0);
        primaryGroupDN = entry.getDN();
        samAccountName = entry.getAttributeValue("sAMAccountName");
      }

      // Returns the DN unless returnSamAccountName is set. Either value is null when no group
      // matched.
      String result = primaryGroupDN;
      if (returnSamAccountName) {
        result = samAccountName;
      }
      return result;
    }
    return null;
  }

  private Set<String> getUserDnAndPrimaryGroups(LdapObjectIdentifier userObjectIdentifier, StringBuilder userDn)
          throws Exception {

    // The requested attributes depend on the mode: token groups needs the SID and primaryGroupID,
    // recursive mode needs memberOf, and in-chain mode adds nothing to the list.
    Set<String> result = Sets.newHashSet();
    List<String> attributes = Lists.newArrayList();
    if (isTokenGroups) {
      attributes.add("primaryGroupID");
      attributes.add("objectSid;binary");
    } else if (isRecursive) {
      attributes.add("memberOf");
    }

    // Only identifiers with both a NetBIOS domain and a sAMAccountName are supported, and anything
    // else throws.
    if (StringUtils.isNotBlank(userObjectIdentifier.getNetbiosDomain())
            && StringUtils.isNotBlank(userObjectIdentifier.getSamAccountName())) {
      final SearchResultEntry userQuerySearchResultEntry = getUserFromLdapByNetbios(userObjectIdentifier, attributes);

      // The DN is appended, so the caller must pass an empty builder.
      userDn.append(userQuerySearchResultEntry.getDN());
      //In in-chain case SID's attribute is needed along with DN to get Primary group.
      byte[] userSid = userQuerySearchResultEntry.hasAttribute("objectSid;binary") ?
              userQuerySearchResultEntry.getAttribute("objectSid;binary").getValueByteArray() : null;
      String primaryGroupId = userQuerySearchResultEntry.hasAttribute("primaryGroupID") ?
              userQuerySearchResultEntry.getAttributeValue("primaryGroupID") : null;

      // memberOf values, when returned, are the user's direct groups.
      if (userQuerySearchResultEntry.hasAttribute("memberOf")) {
        for (String nextGroup : userQuerySearchResultEntry.getAttribute("memberOf").getValues()) {
          result.add(nextGroup);
        }
      }

      // The primary group is looked up only in in-chain mode, as a sAMAccountName, or in recursive
      // mode, as a DN. Token-groups mode reads the SID and ID but adds no primary group here.
      if (userSid != null && primaryGroupId != null) {
        String primaryGroupName = null;
        if (isInChain) {
          primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, true);
        }
        if (isRecursive) {
          primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, false);
        }
        if (primaryGroupName != null) {
          result.add(primaryGroupName);
        }
      }

    } else {
      throw new Exception("Currently can only call \"retrieveGroups\" when ldap object identifier"
              + " for user is netbiosDomain\\samAccountName");
    }

    return result;
  }

  private SearchResultEntry getUserFromLdapByNetbios(LdapObjectIdentifier userObjectIdentifier,
                                                     List<String> attributes) throws Exception {
    // The search base is the user's domain DN resolved from the NetBIOS name, which can be an
    // empty string if the domain is unknown.
    String userBaseDn = getDnFromNetbiosDomain(userObjectIdentifier.getNetbiosDomain());

    // The sAMAccountName is escaped by LdapUtil before it is placed into the string filter.
    SearchResult userQueryResult = search(new SearchRequest(userBaseDn, SearchScope.SUB
            , String.format("(&(objectClass=user)(sAMAccountName=%s))"
            , LdapUtil.ldapEscape(userObjectIdentifier.getSamAccountName()))
            , attributes.toArray(new String[0])));

    if (userQueryResult.getEntryCount() <= 0) {
      throw new Exception("Could get primary group of user because could not find user: " + userObjectIdentifier);
    }

    // Only the first matching user entry is returned.
    final SearchResultEntry userQuerySearchResultEntry = userQueryResult.getSearchEntries().get(0);
    return userQuerySearchResultEntry;
  }

  private void retrieveGroupsUsingTokenGroups(String userDN, Consumer<LdapObjectIdentifier> groupConsumer)
          throws Exception {
    // Works in two steps: it reads the token group SIDs, then resolves them to group identifiers
    // with a paged SID search.
    final Set<String> sids = retrieveGroupSidsForUserUsingTokenGroups(userDN);
    resolveGroupsFromSIDs(sids, groupConsumer);
  }

  private Set<String> retrieveGroupSidsForUserUsingTokenGroups(String userDN) throws Exception {
    // Performs a base-scope read of the user entry. Each value of each returned attribute is
    // converted as a binary SID.
    final SearchResult searchResult = search(new SearchRequest(userDN, SearchScope.BASE, "(objectClass=user)", "tokenGroups;binary"));
    final Set<String> sids = Sets.newHashSet();
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      for (Attribute attribute : searchResultEntry.getAttributes()) {
        for (byte[] sidByteArrays : attribute.getValueByteArrays()) {
          sids.add(LdapUtil.binarySidToStringSid(sidByteArrays));
        }
      }
    }
    return sids;
  }

  private void getGroupsUsingInChainQuery(String userDn, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    //allocate new byte[] to avoid NPE
    byte[] cookie = new byte[0];
    // An empty cookie array stands for no cookie, so the first request goes out without one. Each
    // later request carries the cookie bytes from the previous response.
    while (true) {
      ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

      final SearchRequest rayResult = new SearchRequest(ldapProperties.baseDn()
              , SearchScope.SUB, LdapUtil.createSearchFilterForInChainQuery(userDn)
              , "distinguishedName", "sAMAccountName");

      // Requests pages of 1000 entries with a critical paging control and a size limit of 2000.
      rayResult.setControls(new SimplePagedResultsControl(1000, resumeCookie, true));
      rayResult.setSizeLimit(2000);

      final SearchResult searchResult = search(rayResult);

      retrieveGroups(groupConsumer, searchResult);

      final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

      // Stops when the server returns no paging control or reports no more results.
      if (responseControl == null || !responseControl.moreResultsToReturn()) {
        break;
      }

      cookie = responseControl.getCookie().getValue();
    }
  }

  private void retrieveGroups(Consumer<LdapObjectIdentifier> groupConsumer, SearchResult searchResult) throws Exception {
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      // The DN is lower-cased so the domain part can be cut at the first dc= regardless of case.
      // CN=Admins,OU=G,DC=corp,DC=com gives dc=corp,dc=com, which is then mapped to a NetBIOS name
      // through the cached DN lookup.
      final String groupDn = StringUtils.lowerCase(searchResultEntry.getAttributeValue("distinguishedName"));
      final String domainDn = groupDn.substring(groupDn.indexOf("dc="));

      final String netbiosDomain = getNetbiosDomainFromDomainDn(domainDn);
      final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
      // The identifier keeps the DN as the server returned it, not the lower-cased copy.
      groupConsumer.accept(new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN(), null));
    }
  }

  private void resolveGroupsFromSIDs(Set<String> sids, Consumer<LdapObjectIdentifier> groupConsumer) throws Exception {
    //allocate new byte[] to avoid NPE
    byte[] cookie = new byte[0];
    while (true) {
      // Uses the same cookie handling and page sizes as getGroupsUsingInChainQuery, with the
      // filter built by LdapUtil from the SID set.
      ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);

      final SearchRequest rayResult = new SearchRequest(ldapProperties.baseDn()
              , SearchScope.SUB, LdapUtil.createSidFilter(sids)
              , "distinguishedName", "sAMAccountName");

      rayResult.setControls(new SimplePagedResultsControl(1000, resumeCookie, true));
      rayResult.setSizeLimit(2000);

      final SearchResult searchResult = search(rayResult);
      retrieveGroups(groupConsumer, searchResult);

      final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

      if (responseControl == null || !responseControl.moreResultsToReturn()) {
        break;
      }

      cookie = responseControl.getCookie().getValue();
    }
  }
  private void resolveGroupsFromDNs(Set<String> groupDns, Consumer<LdapObjectIdentifier> groupConsumer)
          throws Exception {

    // Builds one equality filter per DN and joins them into a single OR search under the base DN,
    // without paging.
    final List<Filter> groupDnFilter = Lists.newArrayList();
    for (String groupDn : groupDns) {
      groupDnFilter.add(Filter.createEqualityFilter("distinguishedName", groupDn));
    }

    final SearchResult searchResult = search(new SearchRequest(ldapProperties.baseDn()
            , SearchScope.SUB, Filter.createORFilter(groupDnFilter)
            , "distinguishedName", "sAMAccountName"));

    retrieveGroups(groupConsumer, searchResult);
  }

  private void openLdapConnection(LDAPConnection connection, boolean globalCatalogIsOk) throws LDAPException {
    // In AD global-catalog mode, callers passing false connect to a fixed standard port, 636 with
    // LDAPS or 389 without, instead of the configured port. All other cases use the configured
    // port.
    if (ldapProperties.activeDirectory() && ldapProperties.useGlobalCatalog() && !globalCatalogIsOk) {
      connection.connect(ldapProperties.ldapHost(), ldapProperties.useLdaps() ? 636 : 389);
    } else {
      connection.connect(ldapProperties.ldapHost(), ldapProperties.ldapPort());
    }
    // Each connection opened here is bound with the configured principal and password before it is
    // used.
    final SimpleBindRequest bind = new SimpleBindRequest(ldapProperties.userPrincipal(), ldapProperties.password());
    connection.bind(bind);
  }

  //Caller is responsible for closing the connection
  private String queryLDAPForDomainDN(String netbiosDomain, LDAPConnection mainLdapConnection) throws Exception {

    // Reads ncname from the partition entry named after the NetBIOS domain in the configuration
    // container. When nothing matches, an empty string is logged and returned, and the caller
    // caches it.
    final SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
            String.format("CN=%s,CN=Partitions,CN=Configuration,%s", netbiosDomain, ldapProperties.baseDn()), SearchScope.SUB, "(objectClass=*)", "ncname"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find DN from netbiosDomain {}", netbiosDomain);
      return "";
    }
    return searchResult.getSearchEntries().get(0).getAttributeValue("ncname");
  }

  private String queryLDAPForNetbiosNameFromDN(String domainDn, LDAPConnection mainLdapConnection) throws Exception {
    // Finds the partition whose ncname equals the domain DN and returns its NetBIOS name, or an
    // empty string when none matches.
    final Filter ncNameFilter = Filter.createEqualityFilter("ncname", domainDn);
    final SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
            String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn())
            , SearchScope.SUB, ncNameFilter, "nETBIOSName"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find netbiosDomain from DN {}", domainDn);
      return "";
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
  }

  private String queryLDAPForNetbiosNameFromFqdn(String fqdn, LDAPConnection mainLdapConnection) throws Exception {
    // Matches a partition with a NetBIOS name whose dnsRoot equals the FQDN. The FQDN is encoded
    // with Filter.encodeValue before it is put into the string filter.
    final String ncNameFilter = String.format("(&(nETBIOSName=*)(dnsRoot=%s))", Filter.encodeValue(fqdn));
    final SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
            String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn())
            , SearchScope.SUB, ncNameFilter, "nETBIOSName"));

    if (searchResult.getEntryCount() <= 0) {
      logger.error("Could not find netbiosDomain from FQDN {}", fqdn);
      return "";
    }

    return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
  }

  private Set<String> getGroupSidsForUser(SearchResultEntry entry) throws Exception {
    final Set<String> sids = Sets.newHashSet();
    final String userDn = entry.getDN();
    logger.debug("User dn: {}", userDn);

    // Only direct memberships from memberOf are considered, and each becomes a distinguishedName
    // equality filter.
    final Attribute groupDns = entry.getAttribute("memberOf");
    final List<Filter> groupDnFilters = Lists.newArrayList();

    if (groupDns != null && groupDns.getValues() != null) {
      groupDnFilters.addAll(Arrays.stream(groupDns.getValues())
              .map(gdn -> Filter.createEqualityFilter("distinguishedName", gdn))
              .collect(Collectors.toList()));
    }

    // Matches entries that satisfy the group filter and have one of the user's memberOf DNs. The
    // search runs under the group base DN.
    final Filter groupFilter = Filter.createANDFilter(
            Filter.create(ldapProperties.groupFilter())
            , Filter.createORFilter(groupDnFilters));

    try {
      // The OR of those DNs is ANDed with the configured group filter and searched under the group
      // base DN. memberOf entries that fail the group filter or lie outside that base contribute
      // no SID.
      final SearchResult groups = search(new SearchRequest(getGroupBaseDn(), SearchScope.SUB, groupFilter
              , "objectSid;binary", "sAMAccountName", "memberOf"));

      groups.getSearchEntries().forEach(group -> {

        // Groups returned without an objectSid value are skipped.
        final byte[] gsid = group.getAttributeValueBytes("objectSid;binary");
        if (gsid == null) {
          return;
        }
        final String groupSid = LdapUtil.binarySidToStringSid(gsid);
        sids.add(groupSid);
        logger.debug("Group SID | Data: {} | {}", groupSid, group);
      });
    } catch (LDAPException e) {
      // An LDAPException is rethrown unchecked.
      throw new RuntimeException(e);
    }

    return sids;
  }

  private Set<String> getSidsForUser(SearchResultEntry entry) {
    final Set<String> sids = Sets.newHashSet();
    Attribute userSid = entry.getAttribute("objectSid;binary");
    // Without the user's SID, neither the user SID nor the primary group SID is added, and the set
    // stays empty.
    if (userSid != null && userSid.getValueByteArray() != null) {
      final String formattedUserSid = LdapUtil.binarySidToStringSid(userSid.getValueByteArray());
      sids.add(formattedUserSid);
      logger.debug("formattedUserSid: " + formattedUserSid);

      Attribute primaryGroupId = entry.getAttribute("primaryGroupID");
      // LdapUtil computes the primary group SID from the user's SID string and the primaryGroupID
      // value, with no further search. The entry must carry primaryGroupID.
      final String formattedPrimaryGroupSid = LdapUtil.getPrimaryGroupSid(formattedUserSid, primaryGroupId.getValue());
      sids.add(formattedPrimaryGroupSid);
      logger.debug("formattedPrimaryGroupSid: {}", formattedPrimaryGroupSid);
    }
    return sids;
  }

  @Override
  public Optional<byte[]> getUsers(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> userConsumer) throws Exception {
    // The caller drives paging. An empty cookie requests the first page, and the returned Optional
    // holds the cookie for the next call or is empty after the last page. The cookie array must
    // not be null.
    final ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);
    // Copying the set keeps the shared static attribute set unchanged when extra attributes are
    // added.
    final Set<String> attributesToFetch = Sets.newHashSet(USER_ATTRIBUTES_TO_FETCH);
    if (ldapProperties.additionalAttributes() != null) {
      attributesToFetch.addAll(ldapProperties.additionalAttributes());
    }
    final SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, ldapProperties.userFilter(),
            attributesToFetch.toArray(new String[0]));
    searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true));
    searchRequest.setSizeLimit(pageSize * 2);
    final SearchResult searchResult = search(searchRequest);

    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      final String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
      final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
      final Set<String> memberOf = searchResultEntry.hasAttribute("memberOf") ?
              Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf")) : Collections.emptySet();

      // The domain is resolved per entry: the configured NetBIOS domain first, then the domain
      // map, then an FQDN lookup.
      final String netbiosDomain = getNetbiosDomainForUser(searchResultEntry, userPrincipalName);

      final Map<String, List<String>> attrsMap = Maps.newHashMap();
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          // Unlike in getGroups, extra attributes are read by their plain names, with no
          // ranged-attribute handling.
          final String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
          if (attrValues != null) {
            attrsMap.put(nextAttrName, Arrays.asList(attrValues));
          }
        }
      }

      // For AD, a user with no resolvable NetBIOS domain aborts the rest of the page with an
      // exception, while users already passed to the consumer stay delivered. For other servers a
      // null domain is allowed.
      if (netbiosDomain == null && ldapProperties.activeDirectory()) {
        throw new Exception("Could not find a netbios domain for user: " + searchResultEntry);
      }

      userConsumer.accept(LdapObject.instance()
              .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN()
                      , userPrincipalName))
              .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
              .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
              .setMemberOf(memberOf)
              .setAdditionalAttributes(attrsMap)
      );

    }
    final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    } else {
      return Optional.empty();
    }
  }

  private String getNetbiosDomainForGroup(String baseDN, SearchResultEntry searchResultEntry) throws Exception {
    // The configured NetBIOS domain wins. Only for AD with none configured is the domain derived,
    // first from the domain map and then by looking up baseDN itself as a domain DN.
    String netbiosDomain = ldapProperties.adNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        netbiosDomain = getNetbiosDomainFromDomainDn(baseDN);
      }
    }
    return netbiosDomain;
  }

  private String getNetbiosDomainForUser(SearchResultEntry searchResultEntry, String userPrincipalName) throws Exception {
    // Follows the same order as getNetbiosDomainForGroup, except that the last step takes an FQDN
    // from the userPrincipalName or the DN and looks it up among the partitions.
    String netbiosDomain = ldapProperties.adNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain) && ldapProperties.activeDirectory()) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        final String fqdn = getFqdn(searchResultEntry, userPrincipalName);
        netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
      }
    }
    return netbiosDomain;
  }

  private String getFqdn(SearchResultEntry searchResultEntry, String userPrincipalName) {
    if (StringUtils.contains(userPrincipalName, "@")) {
      final String[] spl = userPrincipalName.split("@");
      if (spl.length > 1) {
        return spl[1];
      }
      return getFqdnFromDN(searchResultEntry);

    }
    return getFqdnFromDN(searchResultEntry);
  }

  public static String getFqdnFromDN(SearchResultEntry searchResultEntry) {
    final List<String> fqdnPieces = Lists.newArrayList();
    try {
      // LdapName lists RDNs starting from the rightmost. For CN=u,OU=x,DC=example,DC=com the loop
      // sees DC=com and DC=example, then stops at OU=x, and reversing gives example.com. A DN with
      // no trailing DC components gives an empty string.
      LdapName ln = new LdapName(searchResultEntry.getDN());
      for (Rdn rdn : ln.getRdns()) {
        if (!"dc".equalsIgnoreCase(rdn.getType())) {
          break;
        }

        fqdnPieces.add(String.valueOf(rdn.getValue()));
      }
    } catch (InvalidNameException e) {
      // A DN that LdapName cannot parse is rethrown unchecked.
      throw new RuntimeException("Could not parse LDAP DN " + searchResultEntry.getDN());
    }

    Collections.reverse(fqdnPieces);
    return StringUtils.join(fqdnPieces, ".");
  }

  @Override
  public Optional<byte[]> getGroups(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> groupConsumer) throws Exception {
    // Follows the same caller-driven cookie contract as getUsers.
    ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);
    // All user attributes are requested with "*", so the range handling below applies to whichever
    // multi-valued attributes come back ranged.
    final SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, ldapProperties.groupFilter(), "*");
    searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true),
            new Control("1.2.840.113556.1.4.802")         // LDAP_SERVER_RANGE_OPTION_OID
    );
    searchRequest.setSizeLimit(pageSize * 2);
    final SearchResult searchResult = search(searchRequest);

    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      // Ranged extra attributes, memberOf and member are handled as in retrieveUpdates: read under
      // their index-0 name here and completed by fetchRemainingRangedLdapAttrs below.
      final Map<String, LdapAttributeRange> rangedAttributes = createLdapAttributeRangeMap(searchResultEntry);

      final Map<String, List<String>> attrsMap = Maps.newHashMap();
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          final String attrNameToUse;
          if (rangedAttributes.containsKey(nextAttrName)) {
            attrNameToUse = LdapAttributeRange.getNextAttributeName(rangedAttributes
                    .get(nextAttrName), 0);
          } else {
            attrNameToUse = nextAttrName;
          }
          final String[] attrValues = searchResultEntry.getAttributeValues(attrNameToUse);
          if (attrValues != null) {
            attrsMap.put(nextAttrName, Arrays.asList(attrValues));
          }
        }
      }

      // In AD FS, if netbios domain hasn't been defined, determine netbios domain from the user dn
      final String netbiosDomain = getNetbiosDomainForGroup(baseDN, searchResultEntry);

      final String memberOfAttrName = rangedAttributes.containsKey("memberOf") ?
              LdapAttributeRange.getNextAttributeName(rangedAttributes.get("memberOf"), 0)
              : "memberOf";

      final Set<String> memberOf = (searchResultEntry.hasAttribute(memberOfAttrName)) ?
              Sets.newHashSet(searchResultEntry.getAttributeValues(memberOfAttrName))
              : Collections.emptySet();

      final String memberAttrName = rangedAttributes.containsKey("member") ?
              LdapAttributeRange.getNextAttributeName(rangedAttributes.get("member"), 0)
              : "member";

      final Set<String> members = (searchResultEntry.hasAttribute(memberAttrName)) ?
              Sets.newHashSet(searchResultEntry.getAttributeValues(memberAttrName))
              : Collections.emptySet();

      // Runs before the consumer is called, so each group is delivered with its fetched value
      // ranges merged in.
      fetchRemainingRangedLdapAttrs(pageSize, resumeCookie, searchRequest, rangedAttributes, attrsMap,
              memberOf, members);

      groupConsumer.accept(LdapObject.instance()
              .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, searchResultEntry.getAttributeValue("sAMAccountName")
                      , searchResultEntry.getDN(), null))
              .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
              .setMemberOf(memberOf)
              .setMembers(members)
              .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
              .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
              .setAdditionalAttributes(attrsMap)
      );
    }

    // A missing response control ends paging just as an explicit no-more-results reply does.
    final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    } else {
      return Optional.empty();
    }
  }

  private Map<String, LdapAttributeRange> createLdapAttributeRangeMap(
      SearchResultEntry searchResultEntry) {

    // Keys are the base attribute names that LdapAttributeRange parses from the returned ranged
    // names. Two ranged names with the same base would make Collectors.toMap throw
    // IllegalStateException.
    final Map<String, LdapAttributeRange> rangeAttributes = searchResultEntry
        .getAttributes()
        .stream()
        .filter(a -> LdapAttributeRange.isRangedAttribute(a.getName()))
        .collect(Collectors
            .toMap(attr -> new LdapAttributeRange(searchResultEntry.getDN(), attr.getName())
                    .getAttributeName(),
                attr -> new LdapAttributeRange(searchResultEntry.getDN(), attr.getName())));

    return rangeAttributes;
  }

  private void fetchRemainingRangedLdapAttrs(int pageSize, ASN1OctetString resumeCookie,
                                             SearchRequest searchRequest,
                                             Map<String, LdapAttributeRange> rangeAttributes,
                                             Map<String, List<String>> attrsMap,
                                             Set<String> memberOf,
                                             Set<String> members)
          throws Exception {
    // For each ranged attribute, requests ranges 1, 2 and onward with base-scope searches on the
    // entry's DN. It stops when the server returns no entry or an attribute name containing *,
    // which marks the final range. Range 0 arrived with the original entry.
    for (LdapAttributeRange ldapAttributeRange : rangeAttributes.values()) {
      boolean finished = false;
      int idx = 1;
      while (!finished) {
        final SearchRequest rangedSearchRequest =
                new SearchRequest(ldapAttributeRange.getDn(), SearchScope.BASE, "(objectClass=*)",
                        LdapAttributeRange.getNextAttributeName(ldapAttributeRange, idx++));

        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true),
                new Control("1.2.840.113556.1.4.802"));
        searchRequest.setSizeLimit(pageSize * 2);
        SearchResult ranagedSearchResult = search(rangedSearchRequest);

        // finished is set before this range's values are merged, so the final range is still added
        // below.
        if (ranagedSearchResult.getEntryCount() == 0 ||
                ranagedSearchResult.getSearchEntries().get(0).getAttributes().iterator().next()
                        .getName().contains("*")) {
          finished = true;
        }

        for (SearchResultEntry rangedSearchResultEntry : ranagedSearchResult.getSearchEntries()) {
          // The first attribute of the returned entry is taken as this range's values.
          final ArrayList<String> values = Lists.newArrayList(rangedSearchResultEntry.getAttributes().iterator().next().getValues());

          // member and memberOf ranges are merged into the caller's sets. Other ranged attributes
          // are appended after the values already put in attrsMap for that name.
          if ("member".equalsIgnoreCase(ldapAttributeRange.getAttributeName())) {
            members.addAll(values);
          } else if ("memberOf".equalsIgnoreCase(ldapAttributeRange.getAttributeName())) {
            memberOf.addAll(values);
          } else {
            final List<String> attrsMapEntry = attrsMap.get(ldapAttributeRange.getAttributeName());
            if (attrsMapEntry != null) {
              // Existing values go first, so with [a, b] already stored and [c] fetched the list
              // becomes [a, b, c].
              values.addAll(0, attrsMapEntry);
              attrsMap.put(ldapAttributeRange.getAttributeName(), values);
            } else {
              // A ranged attribute missing from attrsMap, such as one outside the configured extra
              // attributes, is logged and its values are dropped.
              logger.error("Expected to find ldap ranged attribute entry {} but it was not in the list of " +
                              "attrs returned {}", ldapAttributeRange.getAttributeName(),
                      attrsMap.keySet());
            }
          }
        }
        if (logger.isInfoEnabled()) {
          logger.info("Fetched next page of ranged ldap attributes, ldapAttrRange={}, rangedAttrName={}, memberOfTotal={}, memberTotal={}",
                  ldapAttributeRange,
                  (ranagedSearchResult.getEntryCount() == 0 ? "(empty)" : ranagedSearchResult.getSearchEntries().get(0).getAttributes().iterator().next().getName()),
                  memberOf.size(),
                  members.size());
        }
      }
    }
  }

  @Override
  public LdapObjectIdentifier searchUserBySid(String sid) throws Exception {
    // The SID string is encoded with Filter.encodeValue before it is placed in the filter, and
    // matches are limited to user objects under the base DN.
    String filter = "(&(objectClass=user)" + String.format("(objectSid=%s)", Filter.encodeValue(sid)) + ")";
    SearchRequest searchRequest = new SearchRequest(ldapProperties.baseDn(), SearchScope.SUB, filter
            , "userPrincipalName", "distinguishedName", "sAMAccountName");

    SearchResult searchResult = search(searchRequest);

    // Returns the identifier built from the first usable entry, or null when no entry yields one.
    return searchResult.getSearchEntries().stream().map(searchResultEntry -> {
      final String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
      final String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");

      // Entries without a userPrincipalName are skipped, because the NetBIOS domain is derived
      // from its FQDN part.
      if (userPrincipalName != null) {
        final String fqdn = getFqdn(searchResultEntry, userPrincipalName);
        String netbiosDomain = null;
        try {
          // A failed domain lookup is logged and the entry is skipped. An empty-string result
          // still counts as found.
          netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
        } catch (Exception e) {
          logger.error("Exception while fetching netbios domain from fqdn: {}", e);
        }
        if (netbiosDomain != null) {
          return new LdapObjectIdentifier(netbiosDomain, samAccountName,
                  searchResultEntry.getAttributeValue("distinguishedName"),
                  userPrincipalName);
        }
      }
      return null;
    }).filter(Objects::nonNull).findFirst().orElse(null);
  }

  @VisibleForTesting
  SearchResult search(LDAPConnection ldapConnection, SearchRequest searchRequest) throws LDAPException {
    // When a listener is given, the SDK hands entries and references to it instead of putting them
    // in the returned SearchResult. The collector gathers them, and a new SearchResult is
    // assembled from its lists and the server's result fields.
    final SearchResultCollector listener = new SearchResultCollector();
    try {
      final SearchResult result = searchWithListener(ldapConnection, searchRequest, listener);
      if (result == null) {
        return null;
      } else {
        // Entry and reference counts come from the collected lists, and the response controls are
        // kept so paging cookies still reach the callers.
        return new SearchResult(result.getMessageID(), result.getResultCode(), result.getDiagnosticMessage(), result.getMatchedDN(), result.getReferralURLs(), listener.getSearchEntries(), listener.getSearchReferences(), listener.getSearchEntries().size(), listener.getSearchReferences().size(), result.getResponseControls());
      }
    } catch (LDAPException e) {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("Request=");
      searchRequest.toString(buffer);
      buffer.append(", Error=");
      e.toString(buffer, true, false);
      // A referral-limit failure is logged and turned into a result holding the entries collected
      // so far. That result has message ID 0 and no response controls, so paged loops stop after
      // it.
      if (ResultCode.REFERRAL_LIMIT_EXCEEDED.equals(e.getResultCode())) {
        logger.error(String.format("Referral limit exceeded: %s", buffer), e);
        return new SearchResult(0, ResultCode.REFERRAL_LIMIT_EXCEEDED, null, null, null, listener.getSearchEntries(), listener.getSearchReferences(), listener.getSearchEntries().size(), listener.getSearchReferences().size(), null);
      } else {
        // Wrap the error, adding the request details to the message.
        throw new LDAPException(e.getResultCode(), buffer.toString(), e);
      }
    }
  }

  public SearchResult searchWithListener(LDAPConnection ldapConnection, SearchRequest searchRequest, SearchResultCollector listener) throws LDAPSearchException {
    // The request is copied with the listener attached, leaving the caller's request object
    // unmodified.
    final SearchRequest requestWithListener = addListener(searchRequest, listener);
    logger.debug("Performing LDAP search {}", requestWithListener);
    return ldapConnection.search(requestWithListener);
  }

  /**
   * Copies the controls, base DN, scope, dereference policy, size and time limits, typesOnly flag,
   * filter and attribute list into a new request that reports to the listener.
   */
  public SearchRequest addListener(SearchRequest searchRequest, SearchResultCollector listener) {
    return new SearchRequest(
            listener,
            searchRequest.getControls(),
            searchRequest.getBaseDN(),
            searchRequest.getScope(),
            searchRequest.getDereferencePolicy(),
            searchRequest.getSizeLimit(),
            searchRequest.getTimeLimitSeconds(),
            searchRequest.typesOnly(),
            searchRequest.getFilter(),
            searchRequest.getAttributes()
    );
  }

  private SearchResult search(SearchRequest searchRequest) throws LDAPException {
    // Borrows a pooled connection for one search and returns it in the finally block, so a failed
    // search still releases it. open() must have created the pool.
    final LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
    try {
      return search(ldapConnection, searchRequest);
    } finally {
      ldapConnectionPool.releaseConnection(ldapConnection);
    }
  }

}
