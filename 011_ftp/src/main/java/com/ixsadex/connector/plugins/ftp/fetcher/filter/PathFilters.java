package com.ixsadex.connector.plugins.ftp.fetcher.filter;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Facade for path-based filtering that combines regex and extension filters.
 * Provides a single entry point for filtering decisions.
 */
@Slf4j
public class PathFilters {

  private final RegexPathFilter regexPathFilter;
  private final FileExtensionFilter fileExtensionFilter;

  @Inject
  public PathFilters(RegexPathFilter regexPathFilter, FileExtensionFilter fileExtensionFilter) {
    this.regexPathFilter = regexPathFilter;
    this.fileExtensionFilter = fileExtensionFilter;
  }

  /**
   * Decide whether a file should be skipped based on all configured filters.
   *
   * The filters are applied in order with early-exit:
   * 1. Regex filter (inclusive/exclusive regex patterns)
   * 2. File extension filter (included/excluded extensions)
   *
   * @param path folder-relative file path
   * @return true if the file should be skipped, false if processing should continue
   */
  public boolean shouldSkipFile(final String path) {
    // The regex check runs first, so a path rejected by both filters is logged only as a regex
    // skip.
    if (regexPathFilter.shouldSkip(path)) {
      log.debug("Skipping {} due to regex filter.", path);
      return true;
    }
    // Reached only when the regex check passed.
    if (fileExtensionFilter.shouldSkip(path)) {
      log.debug("Skipping {} due to file extension filter.", path);
      return true;
    }
    return false;
  }

  /**
   * Decide whether a directory metadata should be emitted based on regex filters.
   *
   * Note: Extension filters do NOT apply to directories - only regex filters are applied.
   *
   * @param path folder-relative directory path
   * @return true if the directory should be skipped, false if metadata should be emitted
   */
  public boolean shouldSkipDirectory(final String path) {
    // Only the regex check applies here. A directory named like a.pdf is never checked against
    // extension rules.
    if (regexPathFilter.shouldSkip(path)) {
      log.debug("Skipping {} directory metadata due to regex filter.", path);
      return true;
    }
    return false;
  }
}
