/*
 * Combines the size and regex filterers behind one injectable type. It holds no state of its own
 * and forwards each check to the matching filterer.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObjectFilterer {

  private final RegexFilterer regexFilterer;
  private final FileSizeFilterer fileSizeFilterer;

  @Inject
  public ObjectFilterer(final RegexFilterer regexFilterer,
      final FileSizeFilterer fileSizeFilterer) {
    this.regexFilterer = regexFilterer;
    this.fileSizeFilterer = fileSizeFilterer;
  }

  /**
   * Callers combine the two checks themselves; RequestProcessor keeps an object only when both
   * return false.
   */
  public boolean isRegexExcluded(final ParsedObject parsedObject) {
    return this.regexFilterer.isExcluded(parsedObject);
  }

  public boolean isSizeExcluded(final ParsedObject parsedObject) {
    return this.fileSizeFilterer.isExcluded(parsedObject);
  }


}
