/*
 * Runs LdapAclsPlugin through Host against UnboundID's in-memory directory server on a free
 * loopback port, and against MsGraphStandIn serving Graph responses from fixture files. The tests
 * then check the graph-access-control items, their inbound and outbound links, checkpoints and
 * deletes. startServers loads the LDIF fixture and adds an interceptor that counts paged user
 * searches, so a test can make chosen ones fail. ldapProperties and azureProperties build the
 * settings for each source, and a test chooses which sources a run uses by which it fills. acls
 * indexes the items by id, and memberOf follows their links to the groups a principal belongs to.
 */
package com.ixsadex.connector.plugins.ldapacls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.msgraph.MsGraphStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP ACLs plugin through the host stand-in, against UnboundID's in-memory directory server
 * loaded from src/test/resources/ldapacls/directory.ldif and the Graph stand-in serving
 * src/test/resources/ldapacls/graph.
 */
class LdapAclsPluginTest {

  /**
   * The plugin emits DNs in lower case, so the expected values are built on these lower-case
   * bases.
   */
  private static final String PEOPLE = "ou=people,dc=corp,dc=example";
  private static final String GROUPS = "ou=groups,dc=corp,dc=example";

  @TempDir
  Path tmp;
  /**
   * userSearches counts paged user searches across the whole test. failOnUserSearch holds the
   * 1-based numbers of the searches that should fail, and it is filled before the run starts.
   */
  InMemoryDirectoryServer ldap;
  MsGraphStandIn graph;
  final AtomicInteger userSearches = new AtomicInteger();
  final Set<Integer> failOnUserSearch = new HashSet<>();

  @BeforeEach
  void startServers() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
    // A null schema turns off schema checking, so fixture entries can carry directory attributes
    // the default schema lacks.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // counts the paged user searches; a search whose number is in failOnUserSearch fails as if the server were down
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
        // The && order matters: the counter is only incremented when the search is a paged user
        // search, so other searches never shift the numbers in failOnUserSearch.
        if (request.getRequest().getFilter().toString().contains("objectclass=user")
            && request.getRequest().hasControl(SimplePagedResultsControl.PAGED_RESULTS_OID)
            && failOnUserSearch.contains(userSearches.incrementAndGet())) {
          // SERVER_DOWN makes the plugin see a lost connection rather than an ordinary search
          // failure.
          throw new LDAPException(ResultCode.SERVER_DOWN, "down for a moment");
        }
      }
    });
    ldap = new InMemoryDirectoryServer(config);
    // true clears any existing entries before the import.
    ldap.importFromLDIF(true, "src/test/resources/ldapacls/directory.ldif");
    ldap.startListening();
    graph = new MsGraphStandIn(0, Path.of("src/test/resources/ldapacls/graph"));
    graph.start();
  }

  @AfterEach
  void stopServers() {
    // true also closes the open client connections.
    ldap.shutDown(true);
    graph.stop();
  }

  /**
   * A mutable map, because tests remove credentials or replace azureProperties.
   */
  private Map<String, Object> ldapProperties() {
    Map<String, Object> props = new HashMap<>();
    props.put("ldapHost", "127.0.0.1");
    props.put("ldapPort", ldap.getListenPort());
    props.put("loginUserPrincipal", "CN=svc-crawler,OU=Service,DC=corp,DC=example");
    props.put("loginPassword", "crawler-secret");
    props.put("baseDn", "DC=corp,DC=example");
    props.put("userSearchBaseDn", "OU=People,DC=corp,DC=example");
    props.put("groupSearchBaseDn", "OU=Groups,DC=corp,DC=example");
    props.put("additionalAttributes", List.of("mail"));
    // Retries 10 ms apart for up to 5 seconds, which gives the paging test room to recover from
    // its one failed search.
    props.put("fetchRetryProperties", Map.of("delayMs", 10, "maxTimeLimitMs", 5000));
    props.put("security", Map.of());
    // Empty Graph settings; the LDAP-only test expects only the directory checkpoint.
    props.put("azureProperties", Map.of());
    return props;
  }

  /**
   * Points both login and the service root at the local Graph server. The domain mapping turns the
   * on-premises domain emea.corp.example into the emea prefix, as in the item emea\dana.
   */
  private Map<String, Object> azureProperties() {
    return Map.of("tenantId", "corp.test", "clientId", "acl-app", "clientSecret", "app-secret",
        "onPremisesDomainMappings", List.of(Map.of("onPremisesDomainName", "emea.corp.example", "mapToDomainName", "emea")),
        "groupBatchSize", 10,
        "loginUrl", "http://127.0.0.1:" + graph.getPort(),
        "graphServiceRoot", "http://127.0.0.1:" + graph.getPort() + "/v1.0");
  }

  private List<Map<String, Object>> run(Map<String, Object> props, Path state) {
    // Wraps the plugin properties in the connector settings with an empty fetchSettings.
    Map<String, Object> config = Map.of("id", "ldap-acls", "coreProperties", Map.of("fetchSettings", Map.of()),
        "properties", props);
    return new Host(LdapAclsPlugin.class, config, new LocalBlobResourceClient(tmp.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  /**
   * Indexes ACL items by id; a later line with the same id replaces an earlier one.
   */
  private static Map<String, Map<String, Object>> acls(List<Map<String, Object>> lines) {
    Map<String, Map<String, Object>> byId = new HashMap<>();
    lines.stream().filter(l -> "graph-access-control".equals(l.get("kind"))).forEach(l -> byId.put((String) l.get("id"), l));
    return byId;
  }

  @SuppressWarnings("unchecked")
  private static Object field(Map<String, Object> item, String name) {
    return ((Map<String, Object>) item.get("fields")).get(name);
  }

  private static List<String> kinds(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).map(l -> (String) l.get("id")).collect(Collectors.toList());
  }

  @Test
  void ldapCrawlEmitsTheDocumentsOfEachUserAndGroupAndTheAllUsersItem() {
    Path state = tmp.resolve("state.json");
    List<Map<String, Object>> lines = run(ldapProperties(), state);

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<String, Map<String, Object>> acls = acls(lines);
    // Counts items by type_s; the expected total is 23 items.
    Map<String, Long> types = acls.values().stream()
        .collect(Collectors.groupingBy(a -> (String) field(a, "type_s"), Collectors.counting()));
    // 3 users (DN, SID, UPN, domain\sam), bob's mail differs from his UPN; 3 groups (DN, SID, domain\sam)
    assertEquals(Map.of("all-users", 1L, "user-dn", 3L, "user-sid", 3L, "user-upn", 3L, "user", 3L, "user-mail", 1L,
        "ldap-group-dn", 3L, "ldap-group-sid", 3L, "ldap-group", 3L), types);

    // The domain\sam item, with the backslash escaped in Java.
    Map<String, Object> bob = acls.get("corp\\bob");
    assertEquals("cn=bob baker," + PEOPLE, field(bob, "dn_s"));
    assertEquals("bob@corp.example", field(bob, "upn_s"));
    assertEquals("s-1-5-21-1000-2000-3000-1102", field(bob, "sid_s"));
    assertEquals(List.of("bob.baker@corp.example"), field(bob, "mail_ss"));
    assertEquals("2024-01-01T12:00:00Z", field(bob, "when_changed_dt"));
    // Lists are compared as ordered, and the expected ids are given in sorted order.
    assertEquals(List.of("all-users", "corp\\bob"), bob.get("outbound"));
    assertEquals(List.of("bob.baker@corp.example", "corp\\bob"), acls.get("bob.baker@corp.example").get("outbound"));
    // The DN and SID items link inbound to the domain\sam item, so both lead back to the same
    // user.
    assertEquals(List.of("corp\\bob"), acls.get("cn=bob baker," + PEOPLE).get("inbound"));
    assertEquals(List.of("corp\\bob"), acls.get("s-1-5-21-1000-2000-3000-1102").get("inbound"));
    // A group's inbound holds its members' DNs, and a nested group's DN appears among the users.
    assertEquals(List.of("cn=alice archer," + PEOPLE, "cn=backend," + GROUPS, "cn=carol cole," + PEOPLE),
        acls.get("corp\\engineering").get("inbound"));
    assertEquals(List.of("all-users"), acls.get("all-users").get("inbound"));

    // The delete query's keys carry a leading minus, matching items from other jobs that are not
    // Azure objects.
    String jobId = (String) field(bob, "_lw_job_id_s");
    assertEquals(List.of("ActiveDirectoryFullCrawl"), kinds(lines, "checkpoint"));
    Map<String, Object> delete = lines.stream().filter(l -> "delete".equals(l.get("kind"))).findFirst().orElseThrow();
    assertEquals(Map.of("-_lw_job_id_s", jobId, "-azure_object_b", true), delete.get("query"));

    // The next run resumes from the checkpoint (no seed input, so no keep-alive to stop) and crawls again.
    List<Map<String, Object>> second = run(ldapProperties(), state);
    // The resumed run rebuilds the same set of items.
    assertEquals(acls.keySet(), acls(second).keySet());
    assertEquals(List.of("ActiveDirectoryFullCrawl"), kinds(second, "checkpoint"));
  }

  @Test
  void azureCrawlEmitsUsersWithTheirAliasesAndGroupsWithTheirMembers() {
    // No LDAP login settings, so only the Graph crawl runs.
    Map<String, Object> props = new HashMap<>(Map.of("security", Map.of(), "azureProperties", azureProperties()));
    List<Map<String, Object>> lines = run(props, null);

    assertEquals(List.of(), lines.get(0).get("errors")); // the probe of the service root got through
    Map<String, Map<String, Object>> acls = acls(lines);
    // Azure only (no LDAP login): users also get UPN, on-premises and mail items, groups on-premises and SID items
    assertEquals(Set.of("all-users", "u-dana", "dana@corp.test", "emea\\dana", "dana.doyle@corp.test",
        "u-erin", "erin@corp.test", "u-finn", "finn@corp.test", "corp\\finn",
        "g-staff", "g-ops", "corp\\ops", "s-1-5-21-1000-2000-3000-1301"), acls.keySet());
    // A Graph user's item id is its Graph id, kept again in original_ms_graph_id_s.
    Map<String, Object> dana = acls.get("u-dana");
    assertEquals("azure-user", field(dana, "type_s"));
    assertEquals("Dana Doyle", field(dana, "displayName_s"));
    assertEquals("u-dana", field(dana, "original_ms_graph_id_s"));
    // The Graph user links out to all-users, its UPN, its mapped on-premises name and its own id.
    assertEquals(List.of("all-users", "dana@corp.test", "emea\\dana", "u-dana"), dana.get("outbound"));
    assertEquals(List.of("u-dana"), acls.get("dana@corp.test").get("inbound"));
    assertEquals(List.of("dana@corp.test", "erin@corp.test"), acls.get("g-staff").get("inbound"));
    // A Graph group's inbound holds member UPNs and the group's own on-premises and SID items.
    assertEquals(List.of("corp\\ops", "erin@corp.test", "finn@corp.test", "s-1-5-21-1000-2000-3000-1301"),
        acls.get("g-ops").get("inbound"));
    assertEquals(List.of("AzureActiveDirectoryFullCrawl"), kinds(lines, "checkpoint"));
  }

  /** Who X is a member of: Y when X is in Y's inbound or Y in X's outbound, followed through. */
  private static Set<String> memberOf(Map<String, Map<String, Object>> acls, String principal) {
    // Builds a child-to-parents map: an id in Y's inbound gets Y as a parent, and X gets each id
    // in its outbound as a parent.
    Map<String, Set<String>> parents = new HashMap<>();
    acls.forEach((id, item) -> {
      ((List<?>) item.get("inbound")).forEach(in -> parents.computeIfAbsent((String) in, k -> new HashSet<>()).add(id));
      ((List<?>) item.get("outbound")).forEach(out -> parents.computeIfAbsent(id, k -> new HashSet<>()).add((String) out));
    });
    // A breadth-first walk, since pop takes from the head and add appends. seen::add drops ids
    // already reached, so cycles end.
    Set<String> seen = new HashSet<>();
    Deque<String> todo = new ArrayDeque<>(List.of(principal));
    while (!todo.isEmpty()) {
      parents.getOrDefault(todo.pop(), Set.of()).stream().filter(seen::add).forEach(todo::add);
    }
    // Keeps only reached ids that are items whose type ends in group. The start principal is left
    // out unless a cycle leads back to it.
    return seen.stream().filter(id -> acls.containsKey(id) && String.valueOf(field(acls.get(id), "type_s")).endsWith("group"))
        .collect(Collectors.toSet());
  }

  @Test
  void aFailedAzureCrawlLeavesTheAzureItemsOutOfTheDirectoryCrawlsDelete() {
    Map<String, Object> props = ldapProperties();
    Map<String, Object> azure = new HashMap<>(azureProperties());
    // The space makes the service root an invalid URL.
    azure.put("graphServiceRoot", "http://127.0.0.1:" + graph.getPort() + "/not a url"); // fails at once, no retries
    props.put("azureProperties", azure);
    List<Map<String, Object>> lines = run(props, null);

    // The failed Graph crawl is reported as an error on its checkpoint name.
    assertEquals(List.of("AzureActiveDirectoryFullCrawl"), kinds(lines, "error"));
    String jobId = (String) field(acls(lines).get("corp\\bob"), "_lw_job_id_s");
    // The only delete is the directory crawl's query, which excludes Azure objects, so the Graph
    // crawl's earlier items survive its failure.
    assertEquals(List.of(Map.of("-_lw_job_id_s", jobId, "-azure_object_b", true)), lines.stream()
        .filter(l -> "delete".equals(l.get("kind"))).map(l -> l.get("query")).collect(Collectors.toList()));
  }

  @Test
  void membershipLinksGiveEachUserItsGroupsNestedOnesIncluded() {
    Map<String, Object> props = ldapProperties();
    // Both sources together, so links between them are tested.
    props.put("azureProperties", azureProperties());
    List<Map<String, Object>> lines = run(props, null);
    Map<String, Map<String, Object>> acls = acls(lines);

    // Shows direct membership; the second user reaches engineering only through the nested backend
    // group.
    assertEquals(Set.of("corp\\engineering"), memberOf(acls, "corp\\alice"));
    assertEquals(Set.of("corp\\backend", "corp\\engineering"), memberOf(acls, "corp\\bob"));
    assertEquals(Set.of("corp\\engineering", "corp\\sales"), memberOf(acls, "corp\\carol"));
    assertEquals(Set.of("corp\\engineering"), memberOf(acls, "alice@corp.example"));
    // Azure users, by Graph id; with LDAP configured too, no alias items (their links go to the UPNs)
    assertEquals(Set.of("g-staff"), memberOf(acls, "u-dana"));
    assertEquals(Set.of("g-staff", "g-ops"), memberOf(acls, "u-erin"));
    assertEquals(Set.of("g-ops"), memberOf(acls, "u-finn"));
    // With LDAP configured, the Graph crawl emits no UPN or on-premises alias items.
    assertTrue(!acls.containsKey("dana@corp.test") && !acls.containsKey("corp\\ops"));
  }

  @Test
  void pagesThroughMoreUsersThanAPageHoldsAndResumesAfterAConnectionError() throws Exception {
    // 1100 added users plus the fixture's 3 give 1103.
    for (int i = 0; i < 1100; i++) {
      ldap.add(new Entry("CN=user" + i + ",OU=People,DC=corp,DC=example",
          new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "person", "user"),
          new com.unboundid.ldap.sdk.Attribute("sAMAccountName", "user" + i),
          new com.unboundid.ldap.sdk.Attribute("userPrincipalName", "user" + i + "@corp.example")));
    }
    failOnUserSearch.add(2); // the second page: the server is "down" once
    List<Map<String, Object>> lines = run(ldapProperties(), null);

    // 1103 users in pages of 500: 3 pages, and the second asked for again on a new connection
    assertEquals(4, userSearches.get());
    // Counts only the domain\sam user items, one per user.
    List<String> users = lines.stream().filter(l -> "graph-access-control".equals(l.get("kind"))
        && "user".equals(field(l, "type_s"))).map(l -> (String) l.get("id")).collect(Collectors.toList());
    assertEquals(1103, users.size());
    // No duplicates, so the page fetched again after the failure is not emitted twice.
    assertEquals(1103, new HashSet<>(users).size());
    assertEquals(List.of(), kinds(lines, "error"));
  }

  @Test
  void aMailThatIsTheUpnButForCaseDoesNotReplaceTheUpnItem() throws Exception {
    // The UPN starts with a capital letter and the mail is the same address in lower case.
    ldap.add(new Entry("CN=Dave,OU=People,DC=corp,DC=example",
        new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "person", "user"),
        new com.unboundid.ldap.sdk.Attribute("sAMAccountName", "dave"),
        new com.unboundid.ldap.sdk.Attribute("userPrincipalName", "Dave@corp.example"),
        new com.unboundid.ldap.sdk.Attribute("mail", "dave@corp.example")));
    // The lower-case id stays a user-upn item instead of becoming user-mail.
    assertEquals("user-upn", field(acls(run(ldapProperties(), null)).get("dave@corp.example"), "type_s"));
  }

  @Test
  void validatorReportsMissingCredentialsAndAWrongPassword() {
    Map<String, Object> none = ldapProperties();
    none.remove("loginUserPrincipal");
    none.remove("loginPassword");
    // Without login credentials, validation reports a single value-required error.
    List<?> errors = (List<?>) run(none, null).get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals("value-required", ((Map<?, ?>) errors.get(0)).get("code"));

    Map<String, Object> wrong = ldapProperties();
    wrong.put("loginPassword", "wrong");
    List<Map<String, Object>> lines = run(wrong, null);
    errors = (List<?>) lines.get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals("login-failed", ((Map<?, ?>) errors.get(0)).get("code"));
    // The message names the host it tried.
    assertTrue(((String) ((Map<?, ?>) errors.get(0)).get("message"))
        .startsWith("Could not log-in to Active Directory server. Host: 127.0.0.1"));
    // The crawl fails too: an error and the checkpoint, but no delete of the earlier runs' items.
    assertEquals(List.of("ActiveDirectoryFullCrawl"), kinds(lines, "error"));
    // A failed login deletes nothing, so the items from earlier runs remain.
    assertEquals(List.of(), kinds(lines, "delete"));
  }
}
