/*
 * Runs HttpLinkNormalizer's command-line entry point on a temp file of five links and compares the
 * printed lines. The expected output drops the default ports 80 and 443 and percent-encodes the
 * space. It sorts query pairs by name, then by value, drops the valueless "flag" pair, and keeps
 * fragments.
 */
package com.ixsadex.connector.plugins.web.fetcher.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpLinkNormalizerTest {

  @TempDir
  Path dir;

  /** The command line job: one normalised link per line of the file, "null" for what is no http(s) link. */
  @Test
  void printsTheNormalisedFormOfEachLine() throws Exception {
    Path file = Files.write(dir.resolve("links.txt"), List.of(
        "http://example.com:80/a b/index.html?b=2&a=3&a=1#top",
        "https://example.com:443/p%20q/?q=caf%C3%A9&flag",
        "http://example.com:8080/x",
        "#top",
        "ftp://example.com/f"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Swaps System.out for a UTF-8 buffer so main's printing can be read back; the finally block
    // restores the original stream even if main throws.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      HttpLinkNormalizer.main(new String[] {file.toString()});
    } finally {
      System.setOut(stdout);
    }
    assertEquals(List.of(
        "http://example.com/a%20b/index.html?a=1&a=3&b=2#top",
        "https://example.com/p%20q/?q=caf%C3%A9",
        "http://example.com:8080/x",
        "null",
        "null"), out.toString(StandardCharsets.UTF_8).lines().toList());
  }
}
