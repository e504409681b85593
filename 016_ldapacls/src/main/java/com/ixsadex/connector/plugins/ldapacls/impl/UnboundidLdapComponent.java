package com.ixsadex.connector.plugins.ldapacls.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.LdapAttributeRange;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.LdapObjectIdentifier;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LdapComponent
 */
public class UnboundidLdapComponent implements LdapComponent {

  private static final Logger logger = LoggerFactory.getLogger(UnboundidLdapComponent.class);

  /**
   * Always requested for users; configured additional attributes are added per search.
   */
  public static final HashSet<String> USER_ATTRIBUTES_TO_FETCH =
      Sets.newHashSet("userPrincipalName", "sAMAccountName", "whenChanged", "memberOf", "objectSid");

  private static final Integer CONNECTION_POOL_INITIAL = 1;
  private static final Integer CONNECTION_POOL_MAX = 10;

  private LDAPConnectionPool ldapConnectionPool;
  private final Provider<LDAPConnection> ldapConnectionProvider;
  private final LdapAclsConfig.Properties ldapProperties;

  private final Cache<String, String> domainNetbiosToDNCache = CacheBuilder.newBuilder().maximumSize(10_000).build();
  private final Cache<String, String> domainDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10_000).build();
  private final Cache<String, String> domainFQDNToNetbiosCache = CacheBuilder.newBuilder().maximumSize(10_000).build();

  /**
   * Loaded once, on first use. On failure null is returned and memoized as well, so DN-based
   * domain matching stays off for this instance and the per-domain queries are used instead.
   */
  private Supplier<SortedMap<String, String>> domainSupplier = Suppliers.memoize(() -> {
    try {
      return getDomainsImpl();
    } catch (Exception e) {
      logger.error("Criticial error - could not get domains for ldap instance.", e);
      return null;
    }
  });

  @Inject
  public UnboundidLdapComponent(LdapAclsConfig ldapConfig, Provider<LDAPConnection> ldapConnectionProvider) {
    this.ldapConnectionProvider = ldapConnectionProvider;
    this.ldapProperties = ldapConfig.properties();
  }

  /**
   * Lets the domain map be supplied directly instead of being loaded from LDAP.
   */
  public UnboundidLdapComponent(LdapAclsConfig ldapConfig, Provider<LDAPConnection> ldapConnectionProvider, Supplier<SortedMap<String, String>> domainSupplier) {
    this.ldapConnectionProvider = ldapConnectionProvider;
    this.ldapProperties = ldapConfig.properties();
    this.domainSupplier = domainSupplier;
  }

  @Override
  public void open() throws Exception {
    LDAPConnection ldapConnection = ldapConnectionProvider.get();
    try {
      openLdapConnection(ldapConnection, true);
      // The already bound connection seeds the pool. The pool starts with that one connection and
      // adds more as needed, up to CONNECTION_POOL_MAX.
      ldapConnectionPool = new LDAPConnectionPool(ldapConnection, CONNECTION_POOL_INITIAL, CONNECTION_POOL_MAX);
    } catch (Exception e) {
      ldapConnection.close();
      throw e;
    }
  }

  @Override
  public void close() {
    // Null when open() never ran or failed before the pool was built.
    if (ldapConnectionPool != null) {
      ldapConnectionPool.close();
    }
    // cleanUp only runs pending cache maintenance, so cached lookups are kept across close.
    domainNetbiosToDNCache.cleanUp();
    domainDNToNetbiosCache.cleanUp();
    domainFQDNToNetbiosCache.cleanUp();
  }

  @Override
  public String getDnFromNetbiosDomain(String netbiosDomain) throws Exception {
    String dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
    if (dn == null) {
      // note: we use a provided connection here in case the global catalog was what
      // was used to open the connection pool.
      try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
        openLdapConnection(mainLdapConnection, false);
        // A lookup that finds nothing stores "", which is non-null, so a missing domain is queried
        // once and then served from the cache as "". A connection is opened for each cache miss
        // and closed right after.
        domainNetbiosToDNCache.put(netbiosDomain, queryLDAPForDomainDN(netbiosDomain, mainLdapConnection));
      }
      dn = domainNetbiosToDNCache.getIfPresent(netbiosDomain);
      logger.debug("Fetched and cached DN={} of netbiosDomain={}", dn, netbiosDomain);
    }
    return dn;
  }

  @Override
  public String getNetbiosDomainFromDomainDn(String dn) throws Exception {
    String netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
    if (netbiosDomain == null) {
      // note: we use a provided connection here in case the global catalog was what
      // was used to open the connection pool.
      try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
        openLdapConnection(mainLdapConnection, false);
        domainDNToNetbiosCache.put(dn, queryLDAPForNetbiosNameFromDN(dn, mainLdapConnection));
      }
      netbiosDomain = domainDNToNetbiosCache.getIfPresent(dn);
      logger.debug("Fetched and cached netbiosDomain={} of DN={}", netbiosDomain, dn);
    }
    return netbiosDomain;
  }

  @Override
  public String getNetbiosDomainFromFqdn(String fqdn) throws Exception {
    String netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
    if (netbiosDomain == null) {
      // note: we use a provided connection here in case the global catalog was what
      // was used to open the connection pool.
      try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
        openLdapConnection(mainLdapConnection, false);
        domainFQDNToNetbiosCache.put(fqdn, queryLDAPForNetbiosNameFromFqdn(fqdn, mainLdapConnection));
      }
      netbiosDomain = domainFQDNToNetbiosCache.getIfPresent(fqdn);
      logger.debug("Fetched and cached netbiosDomain={} of FQDN={}", netbiosDomain, fqdn);
    }
    return netbiosDomain;
  }

  private SortedMap<String, String> getDomainsImpl() throws LDAPException {
    SortedMap<String, String> result =
        Maps.newTreeMap((o1, o2) -> {
          // Orders DNs by descending comma count, then alphabetically. "DC=child,DC=corp,DC=com"
          // (2 commas) comes before "DC=corp,DC=com" (1), so the suffix match in
          // getNetbiosDomainForDn hits the deepest domain first. The string tie-break keeps
          // distinct DNs of equal depth from collapsing into one TreeMap key.
          return ComparisonChain.start()
              .compare(StringUtils.countMatches(o2, ","), StringUtils.countMatches(o1, ","))
              .compare(o1, o2)
              .result();
        });
    // note: we use a provided connection here in case the global catalog was what
    // was used to open the connection pool.
    try (LDAPConnection mainLdapConnection = ldapConnectionProvider.get()) {
      openLdapConnection(mainLdapConnection, false);

      // get the list of nETBIOSName, nCName pairs. use the ncName when searching to map each
      // subdomain to the immediate parent. It is sorted in order of descending depth length so
      // the deepest subdomain matches first for a given user.
      SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
          String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()), SearchScope.SUB,
          "(nETBIOSName=*)", "nETBIOSName", "ncname"));
      // Each partition that has a NetBIOS name maps its naming-context DN to that name.
      searchResult.getSearchEntries().forEach(sre -> {
        result.put(sre.getAttributeValue("ncname"), sre.getAttributeValue("nETBIOSName"));
      });
    }
    return result;
  }

  /**
   * Determine the netbios domain name of a given dn string. Iterate over the list of all known nc names,
   * which is sorted in descending order of depth, and return as soon as the given dn ends with one of them
   * (from deepest to shallowest).
   *
   * @param dn the distinguished name for the domain
   * @return the netbios domain name (e.g. NETBIOSDOMAIN)
   */
  private String getNetbiosDomainForDn(String dn) {
    SortedMap<String, String> domains = domainSupplier.get();
    if (domains == null) {
      return null;
    }
    for (String domainDn : domains.keySet()) {
      // search starting with longest sub domains to shortest ones
      if (StringUtils.endsWithIgnoreCase(dn, domainDn)) {
        return domains.get(domainDn);
      }
    }
    return null;
  }

  /**
   * Open a ldap connection with the configured properties
   *
   * @param connection        which {@link LDAPConnection} to use
   * @param globalCatalogIsOk whether it is ok to use the global catalog. some operations need to
   *                          see all of the domains.
   */
  private void openLdapConnection(LDAPConnection connection, boolean globalCatalogIsOk) throws LDAPException {
    // Every connection, the domain lookups' too, goes to the configured port: there is no global
    // catalog setting that would make the domain lookups need another one.
    connection.connect(ldapProperties.ldapHost(), ldapProperties.ldapPort());

    SimpleBindRequest bind = new SimpleBindRequest(ldapProperties.loginUserPrincipal(), ldapProperties.loginPassword());
    connection.bind(bind);
  }

  /**
   * Retrieve the distinguished name for the domain
   *
   * @param netbiosDomain     the netbiosdomain name
   * @param mainLdapConnection the connection to use for the query
   * @return the domain distinguished name
   */
  private String queryLDAPForDomainDN(String netbiosDomain, LDAPConnection mainLdapConnection) throws Exception {
    // The NetBIOS name is escaped as an RDN value before it is placed in the DN. The first entry
    // found below it supplies ncname.
    SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
        String.format("CN=%s,CN=Partitions,CN=Configuration,%s", Rdn.escapeValue(netbiosDomain), ldapProperties.baseDn()), SearchScope.SUB,
        "(objectClass=*)", "ncname"));
    if (searchResult.getEntryCount() > 0) {
      return searchResult.getSearchEntries().get(0).getAttributeValue("ncname");
    } else {
      logger.error("Could not find DN from netbiosDomain {}", netbiosDomain);
      return "";
    }
  }

  /**
   * Retrieve the netbios domain (e.g. WIN.COM)
   *
   * @param domainDn          the distinguished name for the domain (e.g. DC=WIN,DC=COM)
   * @param mainLdapConnection the connection to use for the query
   * @return the netbios domain name
   */
  private String queryLDAPForNetbiosNameFromDN(String domainDn, LDAPConnection mainLdapConnection) throws Exception {
    Filter ncNameFilter = Filter.createEqualityFilter("ncname", domainDn);
    SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
        String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()), SearchScope.SUB,
        ncNameFilter, "nETBIOSName"));
    if (searchResult.getEntryCount() > 0) {
      return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    } else {
      logger.error("Could not find netbiosDomain from DN {}", domainDn);
      return "";
    }
  }

  /**
   * Retrieve the netbios domain (e.g. WIN.COM)
   *
   * @param fqdn               the fully qualified domain name
   * @param mainLdapConnection the connection to use for the query
   * @return the netbios domain name
   */
  private String queryLDAPForNetbiosNameFromFqdn(String fqdn, LDAPConnection mainLdapConnection) throws Exception {
    // The FQDN is escaped because this filter is built as text. The equality filter in the DN
    // lookup escapes its value itself.
    String ncNameFilter = String.format("(&(nETBIOSName=*)(dnsRoot=%s))", Filter.encodeValue(fqdn));
    SearchResult searchResult = search(mainLdapConnection, new SearchRequest(
        String.format("CN=Partitions,CN=Configuration,%s", ldapProperties.baseDn()), SearchScope.SUB,
        ncNameFilter, "nETBIOSName"));
    if (searchResult.getEntryCount() > 0) {
      return searchResult.getSearchEntries().get(0).getAttributeValue("nETBIOSName");
    } else {
      logger.error("Could not find netbiosDomain from FQDN {}", fqdn);
      return "";
    }
  }

  /**
   * Retrieve the users in the specified partition matching the configured user search filter
   *
   * @param baseDN the domain to which the users must belong.
   * @return an optional paging cookie for subsequent searches
   */
  @Override
  public Optional<byte[]> getUsers(String baseDN, int pageSize, byte[] cookie , Consumer<LdapObject> userConsumer) throws Exception {
    // An empty cookie starts a new paged search, and a non-empty one resumes after the previous
    // page. The cookie must not be null.
    ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);
    // Copied so the configured additional attributes are not added to the shared static set.
    Set<String> attributesToFetch = Sets.newHashSet(USER_ATTRIBUTES_TO_FETCH);
    if (ldapProperties.additionalAttributes() != null) {
      attributesToFetch.addAll(ldapProperties.additionalAttributes());
    }
    SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB,
        ldapProperties.userSearchFilter(), attributesToFetch.toArray(new String[0]));
    // Paging is marked critical, so a server that cannot page fails the search rather than
    // returning everything at once.
    searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true));
    // Twice the page size, e.g. 1000 entries for a page of 500.
    searchRequest.setSizeLimit(pageSize * 2);
    SearchResult searchResult = search(searchRequest);
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      String userPrincipalName = searchResultEntry.getAttributeValue("userPrincipalName");
      String samAccountName = searchResultEntry.getAttributeValue("sAMAccountName");
      // Without memberOf the set is empty and immutable.
      Set<String> memberOf = searchResultEntry.hasAttribute("memberOf")
          ? Sets.newHashSet(searchResultEntry.getAttributeValues("memberOf"))
          : Collections.emptySet();

      String netbiosDomain = getNetbiosDomainForUser(searchResultEntry, userPrincipalName);
      Map<String, List<String>> attrsMap = createAttributeMao(searchResultEntry);
      // A user whose domain cannot be resolved aborts the whole page with an exception, and
      // earlier entries have already gone to the consumer. A lookup that found nothing yields "",
      // which passes this check.
      if (netbiosDomain != null) {
        userConsumer.accept(LdapObject.instance()
            .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain, samAccountName, searchResultEntry.getDN(), userPrincipalName))
            .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
            .setSid(LdapUtil.binarySidToStringSid(searchResultEntry.getAttributeValueBytes("objectSid")))
            .setMemberOf(memberOf)
            .setAdditionalAttributes(attrsMap));
      } else {
        throw new Exception("Could not find a netbios domain for user: " + searchResultEntry);
      }
    }

    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    // A cookie is returned only while the server reports more results; an empty Optional means
    // paging is done. Passing the returned bytes back as the cookie fetches the next page.
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    }
    return Optional.empty();
  }

  /**
   * Extract the user attributes specified in the configuration and return them as a map
   *
   * @param searchResultEntry the search result to extract the attributes from
   * @return the name/value map of extracted user attributes
   */
  private Map<String, List<String>> createAttributeMao(SearchResultEntry searchResultEntry) {
      Map<String, List<String>> attrsMap = Maps.newHashMap();
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          String[] attrValues = searchResultEntry.getAttributeValues(nextAttrName);
          if (attrValues != null) {
            attrsMap.put(nextAttrName, Arrays.asList(attrValues));
          }
        }
      }
    return attrsMap;
  }

  private String getNetbiosDomainForGroup(String baseDN, SearchResultEntry searchResultEntry) throws Exception {
    String netbiosDomain = ldapProperties.adNetbiosDomain();
    // Resolution order is the configured override, then a suffix match against known partitions,
    // then a lookup of the search base DN. The last step can give "".
    if (StringUtils.isBlank(netbiosDomain)) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        netbiosDomain = getNetbiosDomainFromDomainDn(baseDN);
      }
    }
    return netbiosDomain;
  }

  /**
   * Figure out which netbios domain to use for a given user entry.
   */
  private String getNetbiosDomainForUser(SearchResultEntry searchResultEntry, String userPrincipalName) throws Exception {
    // Same order as for groups, except the last step resolves the FQDN from the UPN suffix or from
    // the DN's DC components.
    String netbiosDomain = ldapProperties.adNetbiosDomain();
    if (StringUtils.isBlank(netbiosDomain)) {
      netbiosDomain = getNetbiosDomainForDn(searchResultEntry.getDN());
      if (StringUtils.isBlank(netbiosDomain)) {
        String fqdn = getFqdn(searchResultEntry, userPrincipalName);
        netbiosDomain = getNetbiosDomainFromFqdn(fqdn);
      }
    }
    return netbiosDomain;
  }

  /**
   * Get the fully-qualified domain name for the search result entry.
   *
   * @return return the fqdn in a . delimited form
   */
  private String getFqdn(SearchResultEntry searchResultEntry, String userPrincipalName) {
    if (StringUtils.contains(userPrincipalName, "@")) {
      // "a@b" gives "b". "user@" splits into a single piece, so it falls back to the DN.
      String[] spl = userPrincipalName.split("@");
      if (spl.length > 1) {
        return spl[1];
      } else {
        return getFqdnFromDN(searchResultEntry);
      }
    } else {
      return getFqdnFromDN(searchResultEntry);
    }
  }

  /**
   * Retrieve the fully qualified domain name from the DN.
   */
  public static String getFqdnFromDN(SearchResultEntry searchResultEntry) {
    List<String> fqdnPieces = Lists.newArrayList();
    try {
      LdapName ln = new LdapName(searchResultEntry.getDN());
      // getRdns() lists the rightmost RDN first, so this walks the trailing DC components and
      // stops at the first other type. "CN=Bob,OU=Staff,DC=corp,DC=example,DC=com" collects com,
      // example, corp, which the reverse below joins to "corp.example.com".
      for (Rdn rdn : ln.getRdns()) {
        // stop collecting components as soon as we hit a non-dc type
        if ("dc".equalsIgnoreCase(rdn.getType())) {
          fqdnPieces.add(String.valueOf(rdn.getValue()));
        } else {
          break;
        }
      }
    } catch (InvalidNameException e) {
      // Thrown unchecked, carrying only the DN text.
      throw new RuntimeException("Could not parse LDAP DN " + searchResultEntry.getDN());
    }
    Collections.reverse(fqdnPieces);
    return StringUtils.join(fqdnPieces, ".");
  }

  @Override
  public Optional<byte[]> getGroups(String baseDN, int pageSize, byte[] cookie, Consumer<LdapObject> groupConsumer) throws Exception {
    ASN1OctetString resumeCookie = cookie.length == 0 ? null : new ASN1OctetString(cookie);
    SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB,
        ldapProperties.groupSearchFilter(), new String[]{"*"} );
    searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true),
                              new Control("1.2.840.113556.1.4.802"));
    searchRequest.setSizeLimit(pageSize * 2);
    SearchResult searchResult = search(searchRequest);
    for (SearchResultEntry searchResultEntry : searchResult.getSearchEntries()) {
      Map<String, LdapAttributeRange> rangedAttributes = createLdapAttributeRangeMap(searchResultEntry);

      // first look for the non-range values and store them in the attrsMap
      Map<String, List<String>> attrsMap = Maps.newHashMap();
      if (ldapProperties.additionalAttributes() != null) {
        for (String nextAttrName : ldapProperties.additionalAttributes()) {
          // A ranged attribute is absent under its plain name, so its first values are read under
          // the name built for bucket 0. The map still keys them by the plain name.
          String attrNameToUse = rangedAttributes.containsKey(nextAttrName)?
                             LdapAttributeRange.getNextAttributeName(rangedAttributes.get(nextAttrName), 0)
                             : nextAttrName;
          String[] attrValues = searchResultEntry.getAttributeValues(attrNameToUse);
          if (attrValues != null) {
            // mutable so further ranged values can be merged in
            attrsMap.put(nextAttrName, new ArrayList<>(Arrays.asList(attrValues)));
          }
        }
      }

      // get the netbios domain for the group
      String netbiosDomain = getNetbiosDomainForGroup(baseDN, searchResultEntry);

      // look for index 0 of memberOf range attribute
      String memberOfAttrName = rangedAttributes.containsKey("memberOf")
                                ? LdapAttributeRange.getNextAttributeName(rangedAttributes.get("memberOf"), 0)
                                : "memberOf";
      Set<String> memberOf = searchResultEntry.hasAttribute(memberOfAttrName)
          ? Sets.newHashSet(searchResultEntry.getAttributeValues(memberOfAttrName))
          : Collections.emptySet();

      String memberAttrName = rangedAttributes.containsKey("member")?
                               LdapAttributeRange.getNextAttributeName(rangedAttributes.get("member"), 0)
                              : "member";
      Set<String> members = searchResultEntry.hasAttribute(memberAttrName)
          ? Sets.newHashSet(searchResultEntry.getAttributeValues(memberAttrName))
          : Collections.emptySet();

      // if there are any ranged attributes left, go get them
      fetchRemainingRangedLdapAttrs(pageSize, resumeCookie, searchRequest, rangedAttributes,
                              attrsMap, memberOf, members);

      groupConsumer.accept(LdapObject.instance()
            .setLdapObjectIdentifier(new LdapObjectIdentifier(netbiosDomain,
                                     searchResultEntry.getAttributeValue("sAMAccountName"), searchResultEntry.getDN(), null))
          .setSid(LdapUtil.binarySidToStringSid(
              searchResultEntry.getAttributeValueBytes("objectSid")))
          .setMemberOf(memberOf)
          .setMembers(members)
          .setSid(LdapUtil.binarySidToStringSid(
              searchResultEntry.getAttributeValueBytes("objectSid")))
          .setWhenChanged(searchResultEntry.getAttributeValue("whenChanged"))
          .setAdditionalAttributes(attrsMap));

    }

    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
    if (responseControl != null && responseControl.moreResultsToReturn()) {
      return Optional.of(responseControl.getCookie().getValue());
    }
    return Optional.empty();
  }

  /**
   * Extract the ranged attributes from the result and return as a map (strip out all :attr values)
   * @param searchResultEntry the result to extract the attributes from
   * @return the map of base attribute name to its attribute range
   */
  private Map<String, LdapAttributeRange> createLdapAttributeRangeMap(SearchResultEntry searchResultEntry) {
    // Keys are base attribute names. Two ranged forms of the same base name in one entry make
    // toMap throw IllegalStateException.
    Map<String,LdapAttributeRange> rangeAttributes =
        searchResultEntry.getAttributes().stream()
        .filter(a -> LdapAttributeRange.isRangedAttribute(a.getName()))
        .collect(Collectors.toMap((Attribute attr) -> new LdapAttributeRange(searchResultEntry.getDN(), attr.getName()).getAttributeName(),
                                  (Attribute attr) -> new LdapAttributeRange(searchResultEntry.getDN(), attr.getName())));
    return rangeAttributes;
  }

  /**
   *   If there are attributes with the ranged attribute value format [xyz;range=0-1499] this function
   *   will iterate over the range index until it finds the last entry, which is has a * indicator [member;range=1500-*].
   *   It will add the values of each range search to the associated attribute value and automatically stop
   *   when it receives a last entry indicator. If there are no ranged attributes, this function has no effect.
   */
  private void fetchRemainingRangedLdapAttrs(int pageSize, ASN1OctetString resumeCookie, SearchRequest searchRequest,
                                             Map<String, LdapAttributeRange> rangeAttributes, Map<String, List<String>> attrsMap,
                                             Set<String> memberOf, Set<String> members) throws Exception {
    for (LdapAttributeRange ldapAttributeRange : rangeAttributes.values()) {
      boolean finished = false;
      // Bucket 0 was already read from the group entry, so paging starts at bucket 1. The idx++
      // below advances one bucket per request.
      int idx = 1; // start with index of next range bucket
      while(!finished) {
        // Each bucket is requested from the group's own DN, with the group filter and only the
        // ranged attribute name.
        SearchRequest rangedSearchRequest = new SearchRequest(ldapAttributeRange.getDn(), SearchScope.SUB,
            ldapProperties.groupSearchFilter(), new String[]{LdapAttributeRange.getNextAttributeName(ldapAttributeRange, idx++)});
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, true),
                                  new Control("1.2.840.113556.1.4.802"));
        searchRequest.setSizeLimit(pageSize * 2);
        SearchResult ranagedSearchResult = search(rangedSearchRequest);

        // Stops on an empty result or when the returned attribute name carries "*", as in
        // "member;range=1500-*". The flag only ends the loop after this pass, so the final
        // bucket's values are still merged below.
        if (ranagedSearchResult.getEntryCount() == 0 ||
            ranagedSearchResult.getSearchEntries().get(0).getAttributes().iterator().next().getName().contains("*")) {
          finished = true;
        }

        for (SearchResultEntry rangedSearchResultEntry : ranagedSearchResult.getSearchEntries()) {
          // unexpected to have more than 1 attributes. ignore any other ones.
          ArrayList<String> values = Lists.newArrayList(rangedSearchResultEntry.getAttributes().iterator()
                                       .next().getValues());
          if ("member".equalsIgnoreCase(ldapAttributeRange.getAttributeName())) {
            members.addAll(values);
          } else if ("memberOf".equalsIgnoreCase(ldapAttributeRange.getAttributeName())) {
            memberOf.addAll(values);
          } else {
            // merge this in to the collection of values
            List<String> attrsMapEntry = attrsMap.get(ldapAttributeRange.getAttributeName());
            if (attrsMapEntry != null) {
              attrsMapEntry.addAll(values);
            } else {
              // A ranged attribute that is not among the configured additional attributes has no
              // list to merge into. Its remaining values are dropped and logged.
              logger.error("Expected to find ldap ranged attribute entry {} but it was not in the list of attrs returned {}",
                  ldapAttributeRange.getAttributeName(), attrsMap.keySet());
            }
          }
        }
        // The guard avoids building the attribute-name argument when info logging is off.
        if (logger.isInfoEnabled()) {
          logger.info("Fetched next page of ranged ldap attributes, ldapAttrRange={}, rangedAttrName={}, memberOfTotal={}, memberTotal={}",
              ldapAttributeRange, (ranagedSearchResult.getEntryCount() == 0 ?
              "(empty)" :
              ranagedSearchResult.getSearchEntries().get(0).getAttributes().iterator().next()
                  .getName()), memberOf.size(), members.size());
        }
      }
    }
  }

  /**
   * Search the UnboundId LDAP SDK to fetch all of the matching entries.
   *
   * @param ldapConnection the connection to use for the search operation
   * @param searchRequest  the search request containing the filter, buffers, attributes, etc.
   * @return the populated search result
   * @throws LDAPException if there is a problem performing the search
   */
  @VisibleForTesting
  SearchResult search(LDAPConnection ldapConnection, SearchRequest searchRequest) throws LDAPException {
    SearchResultCollector listener = new SearchResultCollector();
    try {
      final SearchResult result = searchWithListener(ldapConnection, searchRequest, listener);
      if (result == null) {
        return null;
      }
      // With a listener attached, the SDK hands entries to the collector and does not keep them in
      // the result. The result is therefore rebuilt from the collector's entries and references,
      // keeping the server's result code and response controls, including the paging cookie.
      return new SearchResult(result.getMessageID(), result.getResultCode(), result.getDiagnosticMessage(), result.getMatchedDN(), result.getReferralURLs(),
          listener.getSearchEntries(), listener.getSearchReferences(), listener.getSearchEntries().size(), listener.getSearchReferences().size(),
          result.getResponseControls());
    } catch (final LDAPException e) {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("Request=");
      searchRequest.toString(buffer);
      buffer.append(", Error=");
      e.toString(buffer, true, false);

      if (ResultCode.REFERRAL_LIMIT_EXCEEDED.equals(e.getResultCode())) {
        logger.error(String.format("Referral limit exceeded: %s", buffer), e);
        // On a referral limit, the entries gathered so far are returned instead of an error. This
        // result carries no response controls, so a paged caller finds no cookie and stops paging.
        return new SearchResult(0, ResultCode.REFERRAL_LIMIT_EXCEEDED, null, null, null, listener.getSearchEntries(), listener.getSearchReferences(),
            listener.getSearchEntries().size(), listener.getSearchReferences().size(), null);
      }

      // Rethrown with the same result code and a message holding both the request and the original
      // error text.
      throw new LDAPException(e.getResultCode(), buffer.toString(), e);
    }
  }

  public SearchResult searchWithListener(LDAPConnection ldapConnection, SearchRequest searchRequest,
                                         SearchResultCollector listener) throws LDAPSearchException {
    final SearchRequest requestWithListener = addListener(searchRequest, listener);
    logger.debug("Performing LDAP search {}", requestWithListener);
    return ldapConnection.search(requestWithListener);
  }

  public SearchRequest addListener(final SearchRequest searchRequest, final SearchResultCollector listener) {
    // @formatter:off
    return new SearchRequest(listener,
        searchRequest.getControls(),
        searchRequest.getBaseDN(),
        searchRequest.getScope(),
        searchRequest.getDereferencePolicy(),
        searchRequest.getSizeLimit(),
        searchRequest.getTimeLimitSeconds(),
        searchRequest.typesOnly(),
        searchRequest.getFilter(),
        searchRequest.getAttributes());
    // @formatter:on
  }

  /**
   * Get a LDAP connection and return to pool after performing a search operation.
   *
   * @param searchRequest the search to perform on the LDAP server
   * @return the search result
   * @throws LDAPException if there is problem geting a connection or performing the search
   */
  SearchResult search(SearchRequest searchRequest) throws LDAPException {
    // Requires open() to have created the pool. The connection is returned in finally even when
    // the search throws.
    LDAPConnection ldapConnection = ldapConnectionPool.getConnection();
    try {
      return search(ldapConnection, searchRequest);
    } finally {
      // return the connection to the pool
      ldapConnectionPool.releaseConnection(ldapConnection);
    }
  }

}
