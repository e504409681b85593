/*
 * Runs JdbcConnectorPlugin end to end through Host against an in-memory H2 database, then checks
 * the lines the host collects by their kind. The first line carries the validation errors;
 * candidate page lines, documents, errors and checkpoints follow. setUp fills the database with
 * seven items and their tags, and stores the H2 driver jar in a local blob directory so the plugin
 * must fetch its driver from there. config builds base settings that each test adjusts through
 * props. run starts a fresh Host for each call, and a shared state file carries the checkpoint
 * from one run to the next. tearDown drops every object, because the named database outlives its
 * connections.
 */
package com.ixsadex.connector.plugins.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The JDBC connector through the host stand-in, over an in-memory H2 database. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JdbcConnectorPluginTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so the
   * plugin's own connections see the tables this test's connection created.
   */
  private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

  /**
   * JUnit gives each test a fresh directory, which holds the plugin folder, the blob store and any
   * state file.
   */
  @TempDir
  Path dir;

  /**
   * The connection stays open for the whole test so sql can change data before, between and even
   * during runs.
   */
  private Connection db;

  @BeforeEach
  void setUp() throws Exception {
    // This property is process-wide, and the first test expects the driver under plugin/drivers in
    // this folder.
    System.setProperty("plugin.dir", dir.resolve("plugin").toString());
    // The driver jar goes into the blob store as the host hands it over: type "driver:jdbc".
    Path blobs = Files.createDirectories(dir.resolve("blobs"));
    // Copies the file that the H2 Driver class was loaded from into the blob store as h2.jar.
    Files.copy(Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
        blobs.resolve("h2.jar"));
    // The types file maps each blob name to its type, one name=type pair per line.
    Files.writeString(blobs.resolve(LocalBlobResourceClient.TYPES_FILE), "h2.jar=driver:jdbc\n");
    db = DriverManager.getConnection(URL, "sa", "secret");
    // Items 1 to 7 are named 'item N', and updated_at takes the insert time. Every item is tagged
    // 'red' and even ids are also tagged 'even', so item 2 has two tags.
    sql("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(50), updated_at TIMESTAMP DEFAULT LOCALTIMESTAMP)",
        "INSERT INTO item (id, name) SELECT x, 'item ' || x FROM SYSTEM_RANGE(1, 7)",
        "CREATE TABLE tag (item_id INT, tag VARCHAR(20))",
        "INSERT INTO tag SELECT x, 'red' FROM SYSTEM_RANGE(1, 7)",
        "INSERT INTO tag SELECT x, 'even' FROM SYSTEM_RANGE(1, 7) WHERE MOD(x, 2) = 0");
  }

  @AfterEach
  void tearDown() throws Exception {
    // Without this the database would survive into the next test, and setUp's CREATE TABLE would
    // fail on the existing tables.
    sql("DROP ALL OBJECTS");
    db.close();
  }

  /**
   * Runs the statements in order on one Statement, and the first failure stops the rest and
   * propagates.
   */
  private void sql(String... statements) throws Exception {
    try (Statement s = db.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /**
   * ${id} in the nested query is filled from the primary key column ID, upper case as H2 reports
   * it. batchSize 3 is the page size behind ${limit}. Both maps are mutable HashMaps so tests can
   * change or remove entries.
   */
  private Map<String, Object> config(String query) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("url", URL);
    properties.put("driver", "org.h2.Driver");
    properties.put("username", "sa");
    properties.put("password", "secret");
    properties.put("query", query);
    // The nested query's rows become the TAG field as a list, in the query's ORDER BY order.
    properties.put("nestedQueries", List.of("SELECT tag FROM tag WHERE item_id = ${id} ORDER BY tag"));
    properties.put("primaryKey", "ID");
    properties.put("batchSize", 3);
    properties.put("strayContentDeletionEnabled", false);
    return new HashMap<>(Map.of("id", "shop", "parserId", "default", "properties", properties));
  }

  /** The paged query of every item, and a delta query of the items updated since the checkpoint. */
  private Map<String, Object> deltaConfig() {
    Map<String, Object> config = config("SELECT id, name FROM item ORDER BY id LIMIT ${limit} OFFSET ${offset}");
    // ${last_index_time} sits inside quotes, so the checkpoint time reaches H2 as text that it
    // compares with the TIMESTAMP column.
    props(config).put("deltaQuery", "SELECT id, name FROM item WHERE updated_at > '${last_index_time}'"
        + " ORDER BY id LIMIT ${limit} OFFSET ${offset}");
    return config;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> props(Map<String, Object> config) {
    return (Map<String, Object>) config.get("properties");
  }

  /**
   * Output goes to a discarded stream, and the returned list holds the lines the host collected;
   * tests that need no later run pass null for the state path.
   */
  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
    return new Host(JdbcConnectorPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state, quiet)
        .run();
  }

  /**
   * Keeps the lines whose kind matches, in their original order.
   */
  private static List<Map<String, Object>> kind(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).collect(Collectors.toList());
  }

  private static List<Object> ids(List<Map<String, Object>> lines, String kind) {
    return kind(lines, kind).stream().map(l -> l.get("id")).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(Map<String, Object> line) {
    return (Map<String, Object>) line.get("fields");
  }

  @Test
  void crawlsEveryRowWithItsNestedValuesThenACheckpoint() {
    List<Map<String, Object>> lines =
        run(config("SELECT id, name FROM item ORDER BY id LIMIT ${limit} OFFSET ${offset}"), null);

    // The first line is the validation result, and an empty errors list means the settings were
    // accepted.
    assertEquals(List.of(), lines.get(0).get("errors"));
    // Ids come back as strings even though the column is INT.
    assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), ids(lines, "document"));
    // Index 1 is item 2, whose tags come out as even, red because the nested query orders them.
    Map<String, Object> second = fields(kind(lines, "document").get(1));
    assertEquals("item 2", second.get("NAME"));
    assertEquals(List.of("even", "red"), second.get("TAG"));
    assertEquals(List.of("checkpoint"), ids(lines, "checkpoint"));
    assertTrue(Files.isRegularFile(dir.resolve("plugin/drivers/h2.jar")), "driver copied from the blob store");
  }

  @Test
  void pagingStopsAfterTheLastPage() {
    // 7 rows in pages of 3: offsets 0, 3 and 6, then the checkpoint.
    List<Map<String, Object>> paged =
        run(config("SELECT id FROM item ORDER BY id LIMIT ${limit} OFFSET ${offset}"), null);
    // containsAll is used because candidate lines hold other ids too. Seven rows with a page size
    // of 3 give pages at offsets 0, 3 and 6, and the last returns one row, under a full page, so
    // no page-9 follows.
    assertTrue(ids(paged, "candidate").containsAll(List.of("page-0", "page-3", "page-6")));
    assertEquals(7, ids(paged, "document").size());
    assertEquals(1, ids(paged, "checkpoint").size());

    // A query without ${offset} that returns exactly a batch is one page, not the same rows forever.
    List<Map<String, Object>> unpaged = run(config("SELECT id FROM item WHERE id <= 3"), null);
    // Three rows is exactly one batch of 3, which would ask for another page, but without
    // ${offset} that page would return the same rows again.
    assertEquals(List.of("page-0"), ids(unpaged, "candidate").stream()
        .filter(id -> id.toString().startsWith("page-")).collect(Collectors.toList()));
    assertEquals(List.of("1", "2", "3"), ids(unpaged, "document"));
    assertEquals(1, ids(unpaged, "checkpoint").size());
  }

  @Test
  void secondRunUsesTheDeltaQueryFromTheCheckpoint() throws Exception {
    Map<String, Object> config = deltaConfig();
    Path state = dir.resolve("state.json");
    // The first run writes the checkpoint into the state file.
    assertEquals(7, ids(run(config, state), "document").size());

    // The pause makes the update's timestamp strictly later than the checkpoint time, which the
    // delta query's > comparison needs.
    Thread.sleep(50);
    // updated_at is set by hand because the column default applies only on insert.
    sql("UPDATE item SET name = 'renamed', updated_at = LOCALTIMESTAMP WHERE id = 5");
    List<Map<String, Object>> second = run(config, state);

    // Only the updated row matches the delta query, so it is the only document.
    assertEquals(List.of("5"), ids(second, "document"));
    assertEquals("renamed", fields(kind(second, "document").get(0)).get("NAME"));
    assertEquals(List.of("checkpoint"), ids(second, "checkpoint"));
  }

  @Test
  void aRowChangedWhileThePagesAreReadIsReadAgainByTheDeltaQuery() throws Exception {
    Map<String, Object> config = deltaConfig();
    Path state = dir.resolve("state.json");
    // Row 1 changes once its document is out, while the later pages are still to be read.
    PrintStream changeRowOne = new PrintStream(OutputStream.nullOutputStream()) {
      // The host prints every output line through this stream, and the document line for row 1
      // triggers the update while later pages are still unread.
      @Override
      public void println(String line) {
        // Matches the line's JSON text, so the check depends on the host writing compact JSON with
        // no spaces.
        if (line.contains("\"kind\":\"document\"") && line.contains("\"id\":\"1\"")) {
          try {
            // The pause keeps the change's timestamp apart from the times the crawl has already
            // recorded. The next delta run can catch the change only if the saved checkpoint time
            // is earlier than it.
            Thread.sleep(20);
            sql("UPDATE item SET name = 'changed', updated_at = LOCALTIMESTAMP WHERE id = 1");
          } catch (Exception e) {
            // println cannot throw checked exceptions, so any failure is wrapped.
            throw new IllegalStateException(e);
          }
        }
      }
    };
    // The same as run, but with the stream that changes row 1.
    new Host(JdbcConnectorPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state, changeRowOne)
        .run();

    List<Map<String, Object>> second = run(config, state);
    // Only row 1 changed after the first crawl began, so the delta run returns only it, with its
    // new name.
    assertEquals(List.of("1"), ids(second, "document"));
    assertEquals("changed", fields(kind(second, "document").get(0)).get("NAME"));
  }

  @Test
  void aKeyWithAQuoteReachesItsNestedQueryAsAValue() throws Exception {
    // The doubled quote in the SQL literal stores a key that holds one single quote.
    sql("CREATE TABLE person (code VARCHAR(20) PRIMARY KEY)", "INSERT INTO person VALUES ('o''brien')",
        "CREATE TABLE person_tag (code VARCHAR(20), tag VARCHAR(20))", "INSERT INTO person_tag VALUES ('o''brien', 'irish')");
    Map<String, Object> config = config("SELECT code FROM person");
    props(config).put("primaryKey", "CODE");
    // The quotes around ${id} mean a plain text substitution of the key would break the SQL, and
    // the test expects the tag to be found.
    props(config).put("nestedQueries", List.of("SELECT tag FROM person_tag WHERE code = '${id}'"));
    List<Map<String, Object>> lines = run(config, null);

    assertEquals(List.of("o'brien"), ids(lines, "document"));
    assertEquals(List.of("irish"), fields(kind(lines, "document").get(0)).get("TAG"));
  }

  @Test
  void aFailingNestedQueryGivesAnErrorInsteadOfTheDocument() {
    Map<String, Object> config = config("SELECT id FROM item WHERE id = 1");
    // A missing table makes the nested query fail for row 1, which should turn into an error line
    // with that row's id.
    props(config).put("nestedQueries", List.of("SELECT tag FROM no_such_table WHERE item_id = ${id}"));
    List<Map<String, Object>> lines = run(config, null);

    assertEquals(List.of(), ids(lines, "document"));
    assertEquals(List.of("1"), ids(lines, "error"));
    // H2 upper-cases unquoted identifiers, so its message names NO_SUCH_TABLE.
    assertTrue(kind(lines, "error").get(0).get("error").toString().contains("NO_SUCH_TABLE"));
  }

  @Test
  void aUserWithAnEmptyPasswordCrawlsAsThatUser() throws Exception {
    // Admin: the URL's DB_CLOSE_DELAY setting needs it.
    sql("CREATE USER reader PASSWORD '' ADMIN");
    // Checks that an empty password is passed on as is and the crawl runs as the new user.
    Map<String, Object> config = config("SELECT id FROM item WHERE id <= 2");
    props(config).put("username", "reader");
    props(config).put("password", "");
    List<Map<String, Object>> lines = run(config, null);
    assertEquals(List.of(), lines.get(0).get("errors"));
    assertEquals(List.of("1", "2"), ids(lines, "document"));
  }

  @Test
  void validatorReportsMissingQueryCredentialsInUrlAndNoRows() throws Exception {
    // A null query fails validation on the query field.
    assertEquals("query", validationError(config(null)).get("field"));

    Map<String, Object> credentials = config("SELECT id FROM item");
    // Credentials given in the URL instead of in the username and password properties are reported
    // on the url field.
    props(credentials).put("url", URL + ";user=sa;password=secret");
    props(credentials).remove("username");
    props(credentials).remove("password");
    assertEquals("url", validationError(credentials).get("field"));

    // Empties both tables so the query is valid but returns nothing, which the validator reports
    // as its own error.
    sql("DELETE FROM tag", "DELETE FROM item");
    Map<String, Object> noRows = validationError(config("SELECT id FROM item"));
    assertEquals("query", noRows.get("field"));
    assertEquals("Could not get any results from given query", noRows.get("message"));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> validationError(Map<String, Object> config) {
    // Runs a full host pass, reads the errors from the first line, and requires exactly one.
    List<Object> errors = (List<Object>) run(config, null).get(0).get("errors");
    assertEquals(1, errors.size());
    return (Map<String, Object>) errors.get(0);
  }
}
