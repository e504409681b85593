/*
 * Holds three file checkers, each built once from the config's application properties when the
 * validator is constructed. Each method passes a single input straight to its checker and returns
 * that checker's CheckerResult.
 */
package com.ixsadex.connector.plugins.gcs.fetcher.validation;

import com.ixsadex.connector.plugins.gcs.config.GCSConfig;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;

import javax.inject.Inject;

public class InputValidator
{

  /**
   * Assigned only in the constructor, so every call reuses the same checker instances for the
   * validator's lifetime.
   */
  private RegexChecker regexChecker;

  private ExtensionChecker extensionChecker;

  private SizeChecker sizeChecker;

  @Inject
  public InputValidator(GCSConfig config)
  {
    this.regexChecker = new RegexChecker(config.properties()
        .applicationProperties());
    this.extensionChecker = new ExtensionChecker(
        config.properties().applicationProperties());
    this.sizeChecker = new SizeChecker(config.properties().applicationProperties());
  }

  public CheckerResult extensionChecker(NamedCheckerInput input)
  {
    return extensionChecker.apply(input);
  }

  public CheckerResult regexChecker(NamedCheckerInput input)
  {
    return regexChecker.apply(input);
  }

  /**
   * Takes a SizedCheckerInput rather than the NamedCheckerInput the other two methods take.
   */
  public CheckerResult sizeChecker(SizedCheckerInput input)
  {
    return sizeChecker.apply(input);
  }
}
