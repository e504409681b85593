package com.ixsadex.connector.plugins.ftp.fetcher.filter;

import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.Builder;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Filters file paths based on include / exclude regex rules defined via
 * inclusiveRegexes / exclusiveRegexes in LimitDocumentWrapper.
 */
@Slf4j
public class RegexPathFilter {

  private final RegexChecker regexChecker;

  @Inject
  public RegexPathFilter(LimitDocumentWrapper limitConfig) {
    // Copies the exclusive and inclusive regex lists into the config model that RegexChecker
    // takes.
    final var regexConfig = Builder.create(RegexConfig.class).set(RegexConfig::regexConfig, Builder
        .create(RegexConfig.Properties.class)
        .set(RegexConfig.Properties::exclusiveRegexes, limitConfig.exclusiveRegexes())
        .set(RegexConfig.Properties::inclusiveRegexes, limitConfig.inclusiveRegexes())
        .get()).get();
    this.regexChecker = new RegexChecker(regexConfig.regexConfig());
  }

  /**
   * @param path folder-relative file path
   * @return true if the file should be skipped
   */
  public boolean shouldSkip(String path) {
    // Unlike FileExtensionFilter, there is no enabled flag. The checker is asked for every path,
    // even when both regex lists are empty.
    return regexChecker.apply(() -> path).failed();
  }
}
