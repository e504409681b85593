/*
 * Makes the SFTP server fail directory listings of any folder named "docs" a set number of times
 * through an event listener, while counting how many listings it was asked for. Each crawl sets
 * both counters first, then runs with two retries. One failure must be recovered on the retry.
 * Failing without end must leave an error line for /docs and nothing under it. The counters are
 * static atomics because the listener runs on the server's threads and the test reads them
 * afterwards.
 */
package com.ixsadex.connector.plugins.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A listing of /docs that the server fails: retried as configured, then reported as an error of
 * the folder. The crawl starts at "/", so the validator (which lists the start paths) leaves /docs
 * alone.
 */
class FtpRetryTest {

  @TempDir
  static Path dir;
  static FtpFixture fixture;
  /** How many more listings of /docs the server fails, and how many it was asked for. */
  static final AtomicInteger failuresLeft = new AtomicInteger();
  static final AtomicInteger docsListings = new AtomicInteger();

  @BeforeAll
  static void start() throws Exception {
    fixture = new FtpFixture(dir);
    ((SftpSubsystemFactory) fixture.sftp.getSubsystemFactories().get(0)).addSftpEventListener(new SftpEventListener() {
      @Override
      public void readingEntries(ServerSession session, String remoteHandle, DirectoryHandle handle)
          throws IOException {
        // The root folder has no file name, so the null check lets "/" be listed.
        Path name = handle.getFile().getFileName();
        if (name != null && name.toString().equals("docs")) {
          docsListings.incrementAndGet();
          // getAndDecrement returns the value before the decrement: set to 1, the first listing
          // fails and leaves 0, and the next one passes. Integer.MAX_VALUE makes every listing in
          // the run fail.
          if (failuresLeft.getAndDecrement() > 0) {
            throw new IOException("listing refused for the test");
          }
        }
      }
    });
  }

  @AfterAll
  static void stop() throws Exception {
    fixture.close();
  }

  /**
   * Both counters are reset before each crawl. No state file is given, so each run starts fresh.
   */
  private List<Map<String, Object>> crawlDocs(int failures) throws Exception {
    failuresLeft.set(failures);
    docsListings.set(0);
    return fixture.crawl(fixture.config("SFTP", FtpFixture.PASSWORD,
        "\"paths\": [\"/\"], \"retryProperties\": {\"retryCount\": 2, \"maxDelayTime\": 1000}"), null);
  }

  @Test
  void failedListingIsRetriedThenReportedWhenRetriesRunOut() throws Exception {
    String docs = fixture.serverUrl("SFTP") + "/docs";

    List<Map<String, Object>> recovered = crawlDocs(1);
    // One failed listing plus one successful retry makes 2.
    assertEquals(2, docsListings.get());
    assertEquals("content", FtpCrawlTest.indexed(recovered).get(docs + "/a.txt").get("kind"));
    assertTrue(recovered.stream().noneMatch(l -> "error".equals(l.get("kind"))), recovered::toString);

    List<Map<String, Object>> failed = crawlDocs(Integer.MAX_VALUE);
    // One attempt plus two retries makes 3, the count the error message reports.
    assertEquals(3, docsListings.get());
    Map<String, Object> error = FtpCrawlTest.indexed(failed).get(docs);
    assertEquals("error", error.get("kind"));
    assertTrue(((String) error.get("error")).contains("failed after 3 attempt(s)"), (String) error.get("error"));
    // Lines without an id default to "", so only ids under /docs are checked, and none may appear
    // after the failed listing.
    assertTrue(failed.stream().noneMatch(l -> ((String) l.getOrDefault("id", "")).startsWith(docs + "/")));
  }
}
