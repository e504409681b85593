/*
 * Starts a one-node SolrCloud cluster once for the class from the /solr test resources and crawls
 * its books collection through Host in both connection modes, by ZooKeeper address and by the
 * node's base URL. The crawl tests check which ids come out, which fields survive the field list,
 * and how many document and candidate lines there are; the tests expect one candidate line per
 * page. The validator test builds SolrConfig with ModelGenerator and calls
 * SolrConfigurationValidator directly, turning each error into "field: message" so whole messages
 * can be compared.
 */
package com.ixsadex.connector.plugins.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connector.plugins.solr.client.ConnectionVerifier;
import com.ixsadex.connector.plugins.solr.client.SolrClientProvider;
import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.util.SolrQueryBuilder;
import com.ixsadex.connector.plugins.solr.validation.SolrConfigurationValidator;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.stubs.solr.SolrLauncher;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Solr connector against a real one-node SolrCloud filled from src/test/resources/solr (25 books). */
class SolrPluginTest {

  static MiniSolrCloudCluster solr;
  static String zkHosts;
  static String solrUrl;

  /**
   * An instance field, so each test gets its own empty blob folder.
   */
  @TempDir
  Path blobs;

  @BeforeAll
  static void startSolr() throws Exception {
    // The resource folder is turned into a Path through its URI, which works only while the
    // resources sit on the file system rather than inside a jar.
    solr = SolrLauncher.start(0, Path.of(SolrPluginTest.class.getResource("/solr").toURI()));
    zkHosts = solr.getZkServer().getZkAddress();
    solrUrl = solr.getJettySolrRunner(0).getBaseUrl().toString();
  }

  @AfterAll
  static void stopSolr() throws Exception {
    solr.shutdown();
  }

  /**
   * Map.of rejects null values, so every section must be passed, empty if unused;
   * advancedConnection is always empty here.
   */
  static Map<String, Object> config(Map<String, Object> connection, Map<String, Object> query,
      Map<String, Object> advancedQuery) {
    return Map.of("id", "solr-test", "properties", Map.of("connection", connection, "advancedConnection", Map.of(),
        "query", query, "advancedQuery", advancedQuery));
  }

  List<Map<String, Object>> crawl(Map<String, Object> config) {
    return new Host(SolrPlugin.class, config, new LocalBlobResourceClient(blobs), null, System.out).run();
  }

  /**
   * Keys the fields of each document line by id; Collectors.toMap throws IllegalStateException on
   * a repeated id, so a document emitted twice fails the test.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Map<String, Object>> documents(List<Map<String, Object>> lines) {
    return lines.stream().filter(l -> "document".equals(l.get("kind")))
        .collect(Collectors.toMap(l -> (String) l.get("id"), l -> (Map<String, Object>) l.get("fields")));
  }

  @Test
  void crawlsACloudCollectionWithFilterAndFieldListPageByPage() {
    // The filter leaves 8 fiction books; with batchSize 3 they come in pages of 3, 3 and 2, hence
    // 3 candidate lines. _version_ is asked for but expected only as digits under
    // external_version_s, and genre_s is absent because the field list does not name it.
    List<Map<String, Object>> lines = crawl(config(
        Map.of("connectionType", "SOLRCLOUD", "zkHosts", zkHosts, "collection", "books"),
        Map.of("filterQueries", List.of("genre_s:fiction"), "fieldList", "id,title_t,_version_", "batchSize", 3),
        Map.of()));

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<String, Map<String, Object>> docs = documents(lines);
    // books 3, 6, ... 24 are fiction: 8 documents in pages of 3, each with its fields
    assertEquals(IntStream.iterate(3, i -> i <= 25, i -> i + 3).mapToObj(i -> String.format("book-%02d", i))
        .collect(Collectors.toSet()), docs.keySet());
    Map<String, Object> book3 = docs.get("book-03");
    assertEquals("Book number 3", book3.get("title_t"));
    assertTrue(((String) book3.get("external_version_s")).matches("\\d+"));
    assertFalse(book3.containsKey("_version_"));
    assertFalse(book3.containsKey("genre_s"));
    assertEquals(3, lines.stream().filter(l -> "candidate".equals(l.get("kind"))).count());
    assertEquals(8, lines.stream().filter(l -> "document".equals(l.get("kind"))).count());
  }

  @Test
  void pagesThroughToTheEndByOffsetOverTheUrl() {
    // With useCursorMark false the standalone crawl pages by row offset; the 16 matches fill
    // exactly 4 pages of 4, so the crawl must stop after the fourth without emitting an error
    // line.
    List<Map<String, Object>> lines = crawl(config(
        Map.of("connectionType", "STANDALONE", "solrUrl", solrUrl, "collection", "books"),
        Map.of("query", "year_i:[2000 TO *]", "batchSize", 4),
        Map.of("useCursorMark", false)));

    assertEquals(List.of(), lines.get(0).get("errors"));
    // books 10 to 25: 16 documents, each once, in 4 pages
    assertEquals(IntStream.rangeClosed(10, 25).mapToObj(i -> "book-" + i).collect(Collectors.toSet()),
        documents(lines).keySet());
    assertEquals(16, lines.stream().filter(l -> "document".equals(l.get("kind"))).count());
    assertEquals(4, lines.stream().filter(l -> "candidate".equals(l.get("kind"))).count());
    assertTrue(lines.stream().noneMatch(l -> "error".equals(l.get("kind"))));
  }

  @Test
  void globFieldListKeepsDocumentIds() {
    // title_* does not name id, yet the document must still be keyed by its id.
    Map<String, Map<String, Object>> docs = documents(crawl(config(
        Map.of("connectionType", "STANDALONE", "solrUrl", solrUrl, "collection", "books"),
        Map.of("filterQueries", List.of("genre_s:fiction"), "fieldList", "title_*", "batchSize", 3), Map.of())));
    assertTrue(docs.containsKey("book-03"), docs.keySet().toString());
    assertEquals("Book number 3", docs.get("book-03").get("title_t"));
  }

  /**
   * Builds the same config, client provider and verifier the plugin would and calls validateConfig
   * directly, bypassing Host; each error becomes "field: message".
   */
  static List<String> validate(Map<String, Object> connection, Map<String, Object> query) {
    SolrConfig config = ModelGenerator.generate(SolrConfig.class, config(connection, query, Map.of()));
    var validator = new SolrConfigurationValidator(config,
        new ConnectionVerifier(new SolrClientProvider(config), new SolrQueryBuilder()));
    return validator.validateConfig(() -> true).getErrors().stream()
        .map(e -> e.getField() + ": " + e.getMessage()).collect(Collectors.toList());
  }

  @Test
  void validatorReportsBothModesAMissingCollectionAndBadQuerySettings() {
    // year_i is sorted on and listed in the field list, so this config gives no error.
    assertEquals(List.of(), validate(Map.of("connectionType", "STANDALONE", "solrUrl", solrUrl, "collection", "books"),
        Map.of("sort", "year_i desc", "fieldList", "id,year_i")));

    // Both addresses given at once yield exactly one error, on the connection field.
    List<String> both = validate(Map.of("connectionType", "SOLRCLOUD", "zkHosts", zkHosts, "solrUrl", solrUrl,
        "collection", "books"), Map.of());
    assertEquals(List.of("connection: Cannot specify both ZooKeeper hosts and Solr URL - choose one connection method"),
        both);

    // A missing collection yields one error naming it, both over ZooKeeper and over the URL.
    List<String> missing = validate(Map.of("connectionType", "SOLRCLOUD", "zkHosts", zkHosts, "collection", "nosuch"),
        Map.of());
    assertEquals(1, missing.size());
    assertTrue(missing.get(0).startsWith("connection: Connection or query test failed")
        && missing.get(0).contains("nosuch"), missing.get(0));

    List<String> missingOverUrl = validate(
        Map.of("connectionType", "STANDALONE", "solrUrl", solrUrl, "collection", "nosuch"), Map.of());
    assertEquals(1, missingOverUrl.size());
    assertTrue(missingOverUrl.get(0).contains("nosuch"), missingOverUrl.get(0));

    // Neither address gives a general connection error and, because the type is STANDALONE, a
    // second one on solrUrl.
    List<String> neither = validate(Map.of("connectionType", "STANDALONE", "collection", "books"), Map.of());
    assertTrue(neither.contains("connection: Exactly one of ZooKeeper hosts or Solr URL must be specified"), neither.toString());
    assertTrue(neither.contains("connection.solrUrl: Solr URL is required for standalone connections"), neither.toString());

    // Four faults at once, each reported on its own field path: an unknown sort direction, a sort
    // field title_t absent from the field list, a filter query without field:value (index 0 of the
    // list), and a handler without a leading slash.
    List<String> query = validate(Map.of("connectionType", "STANDALONE", "solrUrl", solrUrl, "collection", "books"),
        Map.of("sort", "year_i downward, title_t", "fieldList", "id,year_i", "filterQueries", List.of("*"),
            "requestHandler", "select"));
    assertTrue(query.contains("query.sort: Invalid sort direction: 'downward'. Use 'asc', 'desc', 'ascending', or "
        + "'descending'"), query.toString());
    assertTrue(query.stream().anyMatch(e -> e.startsWith("query.sort: Sort fields must be included in field list. "
        + "Missing fields: title_t.")), query.toString());
    assertTrue(query.contains("query.filterQueries[0]: Invalid filter query syntax of '*'. Use field:value format"),
        query.toString());
    assertTrue(query.contains("query.requestHandler: Request handler must start with '/': select"), query.toString());
  }
}
