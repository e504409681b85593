/*
 * Creates the Items, ArchivedItems and PublishQueue tables in a named in-memory H2 database, with
 * a small tree, two recycled items and a publish queue. A DefaultSiteCoreClient whose connection
 * supplier opens that same database runs processChangesSince. The changes helper collects each
 * reported change as "action path id-suffix". A kept connection holds the data between setup and
 * the client's own connections, and the teardown shuts the database so the next test starts empty.
 */
package com.ixsadex.connector.plugins.sitecore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.connector.plugins.sitecore.client.DefaultSiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemChange;
import com.ixsadex.connector.plugins.sitecore.retryer.SiteCoreFailsafeRetryer;
import com.ixsadex.fusion.schema.ModelGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The incremental query, run by the client against H2 in MSSQLServer mode holding the tables it reads: paths
 * built from the parent chain (deleted items and their subtrees from the recycle bin), the path and time
 * filters, the actions it returns, and its pages.
 */
class SiteCoreIncrementalQueryTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
   * client's later connections see the tables made here.
   */
  private static final String URL = "jdbc:h2:mem:sitecore_query_test;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
  private Connection keeper;

  /**
   * Zero-pads n to twelve digits as the last group of a UUID, for example id(4) is
   * 00000000-0000-0000-0000-000000000004.
   */
  private static String id(int n) {
    return String.format("00000000-0000-0000-0000-%012d", n);
  }

  @BeforeEach
  void createTables() throws SQLException {
    // Kept open for the teardown's SHUTDOWN.
    keeper = DriverManager.getConnection(URL);
    try (Statement st = keeper.createStatement()) {
      st.execute("CREATE TABLE Items (ID UNIQUEIDENTIFIER, Name NVARCHAR(256), TemplateID UNIQUEIDENTIFIER, "
          + "MasterID UNIQUEIDENTIFIER, ParentID UNIQUEIDENTIFIER, Created DATETIME, Updated DATETIME)");
      st.execute("CREATE TABLE ArchivedItems (ArchivalId UNIQUEIDENTIFIER, ItemId UNIQUEIDENTIFIER, Name NVARCHAR(256), "
          + "TemplateID UNIQUEIDENTIFIER, MasterID UNIQUEIDENTIFIER, ParentID UNIQUEIDENTIFIER, Created DATETIME, "
          + "Updated DATETIME)");
      st.execute("CREATE TABLE PublishQueue (ID UNIQUEIDENTIFIER, ItemID UNIQUEIDENTIFIER, Language NVARCHAR(50), "
          + "Version INT, Action NVARCHAR(50), Date DATETIME)");
      // /sitecore(1)/content(2)/Home(3)/{About(4), News(5), Old(6, deleted) with Child(7, deleted)}; /sitecore/system(8)
      String[][] items = {{"1", "sitecore", "0"}, {"2", "content", "1"}, {"3", "Home", "2"}, {"4", "About", "3"},
          {"5", "News", "3"}, {"8", "system", "1"}};
      // Each row is id, name and parent; the root's parent id(0) has no row, which ends the parent
      // chain.
      for (String[] i : items) {
        st.execute(String.format("INSERT INTO Items (ID, Name, ParentID) VALUES ('%s', '%s', '%s')",
            id(Integer.parseInt(i[0])), i[1], id(Integer.parseInt(i[2]))));
      }
      // The recycled items get archival ids 90 and 91: Old hangs under Home and Child under Old,
      // so Child's path can only be built through the ArchivedItems table.
      st.execute(String.format("INSERT INTO ArchivedItems (ArchivalId, ItemId, Name, ParentID) VALUES "
          + "('%s', '%s', 'Old', '%s'), ('%s', '%s', 'Child', '%s')", id(90), id(6), id(3), id(91), id(7), id(6)));
      Object[][] queue = {{4, "Created", "2024-05-01 09:00:00"}, {4, "Saved", "2024-05-03 10:00:00"},
          {5, "Created", "2024-05-03 11:00:00"}, {5, "Renamed", "2024-05-03 11:30:00"},
          {6, "Deleted", "2024-05-03 12:00:00"}, {7, "Deleted", "2024-05-03 12:00:00"},
          {8, "Saved", "2024-05-03 13:00:00"}, {3, "VersionAdded", "2024-05-03 14:00:00"}};
      // Queue row ids start at id(100) and count up per row, so none clash with the item ids.
      int row = 100;
      for (Object[] q : queue) {
        st.execute(String.format("INSERT INTO PublishQueue VALUES ('%s', '%s', 'en', 1, '%s', '%s')", id(row++),
            id((Integer) q[0]), q[1], q[2]));
      }
    }
  }

  @AfterEach
  void dropTables() throws SQLException {
    try (Statement st = keeper.createStatement()) {
      // SHUTDOWN closes the database that DB_CLOSE_DELAY=-1 would otherwise keep, so the next
      // test's CREATE TABLE does not find the old tables.
      st.execute("SHUTDOWN");
    }
  }

  /**
   * sitecoreDatabaseMaxQuerySize sets how many rows one page reads. Each call to the connection
   * supplier opens a new connection to the shared database.
   */
  private static DefaultSiteCoreClient client(int pageSize) {
    SiteCoreConfig config = ModelGenerator.generate(SiteCoreConfig.class, Map.of("properties", Map.of(
        "fetchRetryProperties", Map.of(),
        "databaseProperties", Map.of("sitecoreDatabaseMaxQuerySize", pageSize))));
    return new DefaultSiteCoreClient(null, config,
        () -> new SiteCoreFailsafeRetryer(config.properties().fetchRetryProperties()), () -> {
          try {
            return DriverManager.getConnection(URL);
          } catch (SQLException e) {
            // Wrapped because the supplier lambda cannot throw the checked SQLException.
            throw new RuntimeException(e);
          }
        });
  }

  private static List<String> changes(int pageSize, String path, String since) throws Exception {
    List<SiteCoreItemChange> changes = new ArrayList<>();
    // Every change the client finds is passed to the callback in the order it reports them.
    client(pageSize).processChangesSince(path, OffsetDateTime.parse(since), changes::add);
    // substring(24) drops the first four UUID groups and their dashes, so id(4) shows as
    // 000000000004.
    return changes.stream().map(c -> c.getAction() + " " + c.getItemPath() + " " + c.getItemId().substring(24))
        .collect(Collectors.toList());
  }

  /**
   * With the since time at 10:00 UTC, About's Saved at exactly 10:00 is included, so the bound is
   * inclusive. News's Renamed row is not reported, system lies outside the path, and Home's
   * VersionAdded at 14:00 comes last.
   */
  @Test
  void changesBelowThePathSinceTheTimeOldestFirstDeletedOnesWithTheirRecycledPath() throws Exception {
    // Times are UTC: 12:00+02:00 is 10:00, so About's Saved counts and its Created doesn't.
    assertEquals(List.of("Saved /sitecore/content/Home/About 000000000004",
            "Created /sitecore/content/Home/News 000000000005",
            "Deleted /sitecore/content/Home/Old 000000000006",
            "Deleted /sitecore/content/Home/Old/Child 000000000007",
            "VersionAdded /sitecore/content/Home 000000000003"),
        changes(100, "/sitecore/content/Home", "2024-05-03T12:00:00+02:00"));
  }

  @Test
  void everyPageIsRead() throws Exception {
    // Two rows a page: five changes take three pages; with six, a last empty page ends the scan.
    assertEquals(changes(100, "/sitecore/content/Home", "2024-05-03T10:00:00Z"),
        changes(2, "/sitecore/content/Home", "2024-05-03T10:00:00Z"));
    // Under /sitecore the five Home changes are joined by system's Saved, which makes six.
    assertEquals(6, changes(2, "/sitecore", "2024-05-03T10:00:00Z").size());
    // No queue row is that late, so the scan returns nothing.
    assertEquals(List.of(), changes(2, "/sitecore/content/Home", "2024-05-04T00:00:00Z"));
  }
}
