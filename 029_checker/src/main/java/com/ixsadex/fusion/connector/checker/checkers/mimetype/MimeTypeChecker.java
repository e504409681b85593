/*
 * Passes or fails an item by its MIME type against the configured include and exclude collections,
 * with a non-empty include collection taking precedence.
 */
package com.ixsadex.fusion.connector.checker.checkers.mimetype;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.input.MimeTypeCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;

import java.util.Collection;

/**
 * Provides filtering based on mime type definitions.
 * Allows for either inclusive filtering with a whitelist
 * or exclusive filtering with a blacklist.
 */
public class MimeTypeChecker implements Checker<MimeTypeCheckerInput, MimeTypeConfig> {
  public static final String MIME_TYPE_NOT_ALLOWED = "mime-type-not-allowed";
  public static final String EXCLUDED_MIME_TYPE = "excluded-mime-type";

  private final MimeTypeConfig.Properties config;

  public MimeTypeChecker(MimeTypeConfig.Properties config) {
    this.config = config;
  }

  @Override
  public CheckerResult apply(MimeTypeCheckerInput input) {
    final String mimeType = input.getMimeType();
    // When the include collection has entries, the exclude collection is never consulted: with
    // included {"text/plain"}, "image/png" fails as not allowed even though it is not excluded.
    if (!isNullOrEmpty(config.includedMimeTypes())) {
      if (!config.includedMimeTypes().contains(mimeType)) {
        return FailedCheckerResult.failedResult(MIME_TYPE_NOT_ALLOWED);
      }
    } else if (!isNullOrEmpty(config.excludedMimeTypes()) && config.excludedMimeTypes().contains(mimeType)) {
      return FailedCheckerResult.failedResult(EXCLUDED_MIME_TYPE);
    }
    return new PassedCheckerResult();
  }

  private <T> boolean isNullOrEmpty(Collection<T> collection) {
    return collection == null || collection.isEmpty();
  }
}
