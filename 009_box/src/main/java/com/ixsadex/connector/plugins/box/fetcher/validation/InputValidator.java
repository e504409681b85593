/*
 * Holds three checkers built once, at injection, from BoxConfig properties. The extension and
 * regex checkers share the application properties. The size checker uses the separate size-limit
 * properties. Each public method delegates to one checker and returns its result unchanged.
 */
package com.ixsadex.connector.plugins.box.fetcher.validation;

import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;

import javax.inject.Inject;

public class InputValidator {

  private final ExtensionChecker extensionChecker;
  private final RegexChecker regexChecker;
  private final SizeChecker sizeChecker;

  @Inject
  public InputValidator(final BoxConfig config) {
    // Both pattern checkers read the same application properties, so a change there affects
    // extension and regex checks together.
    this.extensionChecker = new ExtensionChecker(config.properties().application());
    this.regexChecker = new RegexChecker(config.properties().application());
    this.sizeChecker = new SizeChecker(config.properties().sizeLimitProperties());
  }

  public CheckerResult checkExtension(final NamedCheckerInput input) {
    return extensionChecker.apply(input);
  }

  public CheckerResult checkRegex(final NamedCheckerInput input) {
    return regexChecker.apply(input);
  }

  /**
   * Size is checked against size-limit properties rather than the application properties used by
   * the two name checks.
   */
  public CheckerResult checkSize(final SizedCheckerInput input) {
    return sizeChecker.apply(input);
  }
}
