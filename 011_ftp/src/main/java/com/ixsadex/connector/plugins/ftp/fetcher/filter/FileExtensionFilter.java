/*
 * Decides whether a file path is skipped by its extension. The constructor copies the included and
 * excluded extension lists from the limit configuration into an ExtensionChecker. It also records
 * whether either list has any entry. shouldSkip consults the checker only when that flag is set.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.filter;

import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Filters file paths based on file extension rules defined via
 * includedFileExtensions / excludedFileExtensions in LimitDocumentWrapper.
 */
@Slf4j
public class FileExtensionFilter {

  private final ExtensionChecker extensionChecker;
  private final boolean enabled;

  @Inject
  public FileExtensionFilter(LimitDocumentWrapper limitDocumentWrapper) {
    // The two lists are nested in an inner properties model, and only that inner model is handed
    // to the checker.
    final var extensionConfig = Builder.create(ExtensionConfig.class).set(ExtensionConfig::extensionConfig, Builder
        .create(ExtensionConfig.Properties.class)
        .set(ExtensionConfig.Properties::includedFileExtensions,
            limitDocumentWrapper.includedFileExtensions())
        .set(ExtensionConfig.Properties::excludedFileExtensions,
            limitDocumentWrapper.excludedFileExtensions())
        .get()).get();
    this.extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
    var activeFilters = Stream.of(
        limitDocumentWrapper.excludedFileExtensions(),
        limitDocumentWrapper.includedFileExtensions());
    // Enabled when at least one list is non-empty; with both lists empty, enabled stays false and
    // no path is ever skipped.
    this.enabled = activeFilters.anyMatch(e -> !e.isEmpty());
  }

  /**
   * @param path folder-relative file path
   * @return true if the file should be skipped
   */
  public boolean shouldSkip(String path) {
    // Short-circuits when disabled, so the checker is not called; otherwise a path is skipped
    // whenever the checker's result did not pass.
    return enabled && !extensionChecker.apply(() -> path).passed();
  }
}
