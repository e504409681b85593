/*
 * Builds the path and size filters from a limitDocument map the same way the processors get them,
 * then checks single paths and sizes against them, so no server is needed. limits turns the map
 * into a generated FtpConfig and wraps it, and pathFilters joins the regex and extension filters
 * built from those limits.
 */
package com.ixsadex.connector.plugins.ftp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.FileExtensionFilter;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.FileSizeFilter;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.PathFilters;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.RegexPathFilter;
import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.Test;

/**
 * The path filters (regex and extension) and the size filter, built from the config as the
 * processors get them.
 */
class FtpFilterTest {

  private static LimitDocumentWrapper limits(Map<String, Object> limitDocument) {
    // The limit document is nested under "properties" of a config with its own id, which is the
    // shape ModelGenerator reads.
    return new LimitDocumentWrapper(ModelGenerator.generate(FtpConfig.class,
        Map.of("id", "filters", "properties", Map.of("limitDocument", limitDocument))));
  }

  private static PathFilters pathFilters(Map<String, Object> limitDocument) {
    LimitDocumentWrapper limits = limits(limitDocument);
    return new PathFilters(new RegexPathFilter(limits), new FileExtensionFilter(limits));
  }

  @Test
  void regexAndExtensionFiltersSkipFilesAndRegexOnlyFolders() {
    // Inclusive and exclusive rules are set for both the regexes and the extensions, so the
    // asserts below show which rule wins.
    PathFilters filters = pathFilters(Map.of(
        "inclusiveRegexes", List.of("/docs/.*"),
        "exclusiveRegexes", List.of(".*/old/.*"),
        "includedFileExtensions", List.of("txt", ".pdf"),
        "excludedFileExtensions", List.of("bak.txt")));

    assertFalse(filters.shouldSkipFile("/docs/a.txt"));
    // REPORT.PDF is kept by the ".pdf" entry, so the match ignores case and a leading dot.
    assertFalse(filters.shouldSkipFile("/docs/REPORT.PDF"));
    assertTrue(filters.shouldSkipFile("/docs/a.log"), "extension not included");
    // "a.bak.txt" is skipped although "txt" is included, because the excluded "bak.txt" also
    // matches its end.
    assertTrue(filters.shouldSkipFile("/docs/a.bak.txt"), "extension excluded");
    assertTrue(filters.shouldSkipFile("/other/a.txt"), "inclusive regex not matched");
    // The path matches the inclusive "/docs/.*", but the exclusive regex matches too and decides.
    assertTrue(filters.shouldSkipFile("/docs/old/a.txt"), "exclusive regex wins");

    // Folders are checked against the regexes only, so an extension in a folder name changes
    // nothing.
    assertFalse(filters.shouldSkipDirectory("/docs/archive.log"), "no extension rule for folders");
    assertTrue(filters.shouldSkipDirectory("/docs/old/x"));
    assertTrue(filters.shouldSkipDirectory("/other"));

    // An empty limit document sets no rules, and nothing is skipped.
    PathFilters none = pathFilters(Map.of());
    assertFalse(none.shouldSkipFile("/any/file.bin"));
    assertFalse(none.shouldSkipDirectory("/any"));
  }

  @Test
  void includedExtensionWithALeadingDotKeepsAllItsParts() {
    // With a leading dot the whole "tar.gz" is kept as one extension, so "a.tar" does not match
    // it.
    PathFilters filters = pathFilters(Map.of("includedFileExtensions", List.of(".tar.gz")));
    assertFalse(filters.shouldSkipFile("/docs/a.tar.gz"));
    assertTrue(filters.shouldSkipFile("/docs/a.tar"));
  }

  @Test
  void sizeFilterKeepsSizesWithinTheLimitsAndZeroMeansNoLimit() {
    // Both bounds are inclusive: 10 and 100 pass, while 9 and 101 fail.
    FileSizeFilter bounded = new FileSizeFilter(limits(Map.of("minSizeBytes", 10, "maxSizeBytes", 100)));
    assertFalse(bounded.shouldInclude(file(9)));
    assertTrue(bounded.shouldInclude(file(10)));
    assertTrue(bounded.shouldInclude(file(100)));
    assertFalse(bounded.shouldInclude(file(101)));

    FileSizeFilter unbounded = new FileSizeFilter(limits(Map.of()));
    assertTrue(unbounded.shouldInclude(file(0)));
    // 5L << 30 is 5,368,709,120 bytes, and it passes because no maximum is set.
    assertTrue(unbounded.shouldInclude(file(5L << 30)));
  }

  private static FtpItem file(long size) {
    // A plain FTP file entry with the given size, wrapped as the item at "/f" that the filter
    // reads its size from.
    FTPFile file = new FTPFile();
    file.setType(FTPFile.FILE_TYPE);
    file.setName("f");
    file.setSize(size);
    return new FtpItem("/f", "f", file);
  }
}
