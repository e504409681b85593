/*
 * Rejects FSFile items nested deeper below their seed path than the configured maxDepth. validate
 * picks the configured initial path that contains the item and counts the path name components of
 * both. It then compares the difference with maxDepth. Items outside every seed, or with paths
 * that cannot be parsed, get invalid-item.
 */
package com.ixsadex.connector.plugins.localfs.validation;

import com.ixsadex.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.connector.plugins.localfs.fs.FSFile;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFSDepthLimitValidator implements FSDepthLimitValidator {
  private static final Logger  logger = LoggerFactory.getLogger(LocalFSDepthLimitValidator.class);

  /**
   * Both fields are set once from the connector config at construction.
   */
  private DepthLimitConfig.Properties properties;
  private List<String> initialPaths;

  @Inject
  public LocalFSDepthLimitValidator(LocalFSConfig config) {
    this.properties = config.properties().depthLimitConfig();
    this.initialPaths = config.properties().initialFilePaths();
  }

  @Override
  public FetchInputValidationResult validate(FSFile item) {
    FetchInputValidationResult.Builder builder = FetchInputValidationResult.builder();
    if (properties.maxDepth() == -1) return builder.build(); // -1 means NO DEPTH LIMIT is desired

    String itemPath = item.getPath();
    // Seeds are matched by whole path components, so "/data" does not match "/data2/x". When several
    // seeds match, the deepest one is used as the depth base.
    Optional<String> parent = this.initialPaths.stream().filter(initialPath -> isUnder(itemPath, initialPath))
            .max(Comparator.comparingInt(initialPath -> Paths.get(initialPath).getNameCount()));
    // An item under none of the seeds cannot have a depth measured, so it is rejected rather than
    // allowed.
    if (!parent.isPresent()) {
      logger.warn("Item path does not belong to any of the configured \"initialPaths\": [{}], item: [{}]",
              this.initialPaths, item.getName());
      return builder.withErrors("invalid-item").build();
    }

    try {
      final int parentDepth = Paths.get(parent.get()).getNameCount();
      final int itemDepth = Paths.get(itemPath).getNameCount();

      // Example: seed /data has 1 name and item /data/a/b.txt has 3, giving depth 2, which passes
      // when maxDepth is 2 or more; the seed itself has depth 0.
      final int finalDepth = itemDepth - parentDepth;

      return finalDepth <= properties.maxDepth() ? builder.build()
              : builder.withErrors("too-deep").build();
    } catch (InvalidPathException e) {
      logger.error("Invalid path", e);
      return builder.withErrors("invalid-item").build();
    }
  }

  private static boolean isUnder(String itemPath, String initialPath) {
    try {
      // Path.startsWith compares whole name components, and a path that cannot be parsed counts as
      // not under the seed instead of throwing.
      return Paths.get(itemPath).startsWith(Paths.get(initialPath));
    } catch (InvalidPathException e) {
      return false;
    }
  }
}
