/*
 * Rejects an item whose path is nested deeper than the configured maximum, where depth is the
 * number of name elements in the deepest of the item's paths. apply passes at once when the limit
 * is -1, otherwise delegates the measurement to getItemDepth, and turns a path that cannot be
 * parsed into an invalid-item failure instead of an exception.
 */
package com.ixsadex.fusion.connector.checker.checkers.depth;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.PathCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides filtering on hierarchy depth.
 * If max depth is undefined it treats the source data as an infinite hierarchy.
 */
public class DepthChecker implements Checker<PathCheckerInput, DepthLimitConfig> {
  private static final Logger logger = LoggerFactory.getLogger(DepthChecker.class);
  public static final String TOO_DEEP = "too-deep";

  private final DepthLimitConfig.Properties config;

  public DepthChecker(DepthLimitConfig.Properties config) {
    this.config = config;
  }

  /**
   * Uses the paths collection when it is non-null and non-empty, otherwise the single path; for
   * "/a/b/c" and "/a/b" the name counts are 3 and 2, so the depth is 3.
   */
  public static int getItemDepth(PathCheckerInput checkerInput) {
    return Optional.ofNullable(checkerInput.getPaths())
        .filter(c -> !c.isEmpty())
        .orElseGet(() -> Collections.singletonList(checkerInput.getPath()))
        .stream().mapToInt(p -> Paths.get(p).getNameCount())
        .max()
        .orElse(0);
  }

  @Override
  public CheckerResult apply(PathCheckerInput input) {
    // A limit of -1 means unlimited, so no path is parsed at all.
    if (config.maxDepth() == -1) {
      return new PassedCheckerResult();
    }
    try {
      int itemDepth = getItemDepth(input);
      return itemDepth <= config.maxDepth() ? new PassedCheckerResult() : FailedCheckerResult.failedResult(TOO_DEEP);
    } catch (InvalidPathException e) {
      logger.error("Invalid path", e);
      return FailedCheckerResult.failedResult(INVALID_ITEM);
    }
  }
}
