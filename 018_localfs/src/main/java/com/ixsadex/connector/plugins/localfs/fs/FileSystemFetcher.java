package com.ixsadex.connector.plugins.localfs.fs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.localfs.fs.config.FSProperties;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a file system. A fetch with no ID emits the configured initial paths as candidates. A
 * fetch with an ID validates the item, skips it if unchanged, and then emits either the file's
 * content or the directory's children.
 */
public class FileSystemFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(FileSystemFetcher.class);

  /**
   * Metadata key holding how many times an ID has been fetched. The value 0 marks a candidate that
   * has not been fetched yet.
   */
  private static final String FETCH_COUNT = "fetchCounter";

  private final List<String> initialInputs;
  private final FS fs;
  private final ConnectorConfig<? extends FSProperties> config;
  private final Validator<FSFile, FetchInputValidationResult> validator;

  public FileSystemFetcher(
        ConnectorConfig<? extends FSProperties> config,
        FS fs,
        Validator<FSFile, FetchInputValidationResult> validator) {
    // The seed paths are read once, at construction.
    this.initialInputs = config.properties().initialFilePaths();
    this.config = config;
    this.fs = fs;
    this.validator = validator;
  }

  /**
   * Runs after a file's content or a directory document is emitted. It is not run for folders
   * skipped under includeDirectories off.
   */
  protected void postEmitAction(FetchContext ctx, FSFile file) {
    // Hook for subclasses; does nothing by default
  }

  /**
   * Initialize transient resources for the Fetcher by opening the file system.
   */
  @Override
  public StartResult start(StartContext context) {
    try {
      fs.open();
    } catch (Exception e) {
      // Wraps any failure so that start aborts instead of continuing with an unopened FS.
      throw new RuntimeException(String.format("Problem opening FS type: %s", fs.getClass()), e);
    }
    return context.newResult();
  }

  /**
   * Cleanup the Fetcher.
   */
  @Override
  public StopResult stop(StopContext stopCallContext) {
    try {
      fs.close();
    } catch (Exception e) {
      throw new RuntimeException(String.format("Problem closing FS type: %s", fs.getClass()), e);
    }
    return stopCallContext.newResult();
  }

  /**
   * Retrieves the data for the given input ID.
   */
  @Override
  public FetchResult fetch(FetchContext ctx) {
    FetchInput fetchInput = ctx.getFetchInput();
    logger.debug("Received input: {}", fetchInput);

    // An input with no ID is the first call of a crawl, so it is seeded with the initial paths.
    if (!fetchInput.hasId()) {
      logger.info("fetchInput is null");
      for (String seed : initialInputs) {
        logger.info("emitting initialFilePath: {}", seed);
        FSFile file = fs.get(seed);

        // Seeds that fail validation are reported by validate and are not emitted. The loop still
        // goes on to the next seed.
        Optional<FetchResult> result = this.validate(ctx, file, fetchInput.getId());
        if (!result.isPresent()) {
          String path = file.getPath();
          // Seeds carry counter 0, so their first fetch never reaches the not-modified check.
          ctx.newCandidate(path)
              .withIsLeafNode(file.isFile())
              .withMetadata(itemData(file, 0))
              .emit();
        }
      }
    } else {
      String path = fetchInput.getId();
      FSFile file = fs.get(path);
      Optional<FetchResult> result = this.validate(ctx, file, fetchInput.getId());
      if (result.isPresent()) {
        return result.get();
      }
      // A counter of 0 means first fetch. Change detection applies only from the second visit on.
      long current = getCurrentCounter(fetchInput);
      // This can only match when the earlier metadata carried a lastModified value. Without one,
      // the item is always fetched again.
      if (current > 0 && this.isNotModified(fetchInput, file)) {
        logger.info("lastModified not changed, skipping: {}", fetchInput.getId());
        ctx.emitSkip(Sets.newHashSet("not-modified"));
        return ctx.newResult();
      }
      // Example: an input with fetchCounter 2 is emitted with 3. A directory's child candidates
      // carry 0, a first fetch; a child the crawl state already holds keeps its stored metadata.
      // Its skipped children receive 2, the value before the increment.
      Map<String, Object> itemData = itemData(file, current + 1); // Increment fetchCounter from the current state
      if (file.isDirectory()) {
        handleDirectory(ctx, file, itemData, current);
      } else {
        handleFile(ctx, file, itemData);
      }
    }
    return ctx.newResult();
  }

  /**
   * Retrieve the current counter from the metadata.
   *
   * @param fetchInput Incoming Input with or without metadata
   * @return The current counter or 0 if not found
   */
  long getCurrentCounter(FetchInput fetchInput) {
    Optional<Object> fetchCount = getFetchCount(fetchInput);
    // The stored value must be a Long; any other type throws ClassCastException.
    return (Long) fetchCount.orElseGet(() -> 0L);
  }

  /**
   * Retrieve the FETCH_COUNT counter from the metadata
   *
   * @param fetchInput Incoming Input with or without metadata
   * @return The current counter or empty if not found
   */
  Optional<Object> getFetchCount(FetchInput fetchInput) {
    return getValueFetchInputMetadata(fetchInput, FETCH_COUNT);
  }

  /**
   * Get the metadata a file at file system level (per file, not including metadata from the file itself)
   * plus the current fetch counter to track how many times we have fetched an ID
   *
   * @param file Local file on file system
   * @param counter Last updated counter
   * @return the item data files at file system level
   */
  Map<String, Object> itemData(FSFile file, long counter) {
    FSProperties properties = config.properties();
    Map<String, Object> itemData = new HashMap<>();
    if (properties.addFileMetadata()) {
      itemData.putAll(getItemMetadata(file));
    }
    // Put after putAll, so the counter always replaces a file metadata entry with the same key.
    itemData.put(FETCH_COUNT, counter);
    return itemData;
  }

  /**
   * Validate file
   *
   * @param ctx FetchContext for builders
   * @param file Local File
   * @param id ID to validate
   * @return Empty if there are NO validation errors
   */
  Optional<FetchResult> validate(FetchContext ctx, FSFile file, String id) {
    FetchInputValidationResult validationResult = validator.validate(file);
    if (validationResult.hasErrors()) {
      logger.debug("Not going to crawl fetch input ID={} because of errors {}", id, validationResult.getErrors());
      Set<String> errors = validationResult.getErrors();
      // A missing item is reported as a delete; every other error only skips it.
      if (errors.contains("does-not-exist")) {
        ctx.emitDelete(errors);
      } else {
        ctx.emitSkip(errors);
      }
      // A present result tells the caller to stop and return it unchanged.
      return Optional.of(ctx.newResult());
    }
    return Optional.empty();
  }

  protected Map<String, Object> getItemMetadata(FSFile file) {
    // Copied, so keys the caller adds go into a new map.
    return Maps.newHashMap(file.getMetadata());
  }

  /**
   * Compare last_modified between the current item and the input metadata.
   *
   * @param fetchInput Incoming Input with or without metadata
   * @param file Local File
   *
   * @return true if there local file modification date is the same as the input
   */
  private boolean isNotModified(FetchInput fetchInput, FSFile file) {
    Optional<Object> previousLastModified = this.getValueFetchInputMetadata(fetchInput, "lastModified");
    if (!previousLastModified.isPresent()) {
      return false;
    }

    // Must be a Long, and must equal the file's value exactly.
    Long lastModified = (Long) previousLastModified.get();
    return file.getLastModified() == lastModified;
  }

  /**
   * Return an Optional with the metadata value
   *
   * @param fetchInput Incoming Input with or without metadata
   * @param key The metadata key to check
   *
   * @return value of the metadata if it exists
   */
  Optional<Object> getValueFetchInputMetadata(FetchInput fetchInput, String key) {
    Map<String, Object> metadata = fetchInput.getMetadata();
    // Null or empty metadata, as on a seed input, gives empty.
    if (metadata == null || metadata.isEmpty()) {
      return Optional.empty();
    }
    Object value = metadata.get(key);
    // A key mapped to null also gives empty.
    return Optional.ofNullable(value);
  }

  /**
   * Emit content to the Fetch context, along with the document metadata.
   *
   * @param ctx Fetch Context
   * @param file Local File
   * @param itemData Metadata
   */
  protected void handleFile(FetchContext ctx, FSFile file, Map<String, Object> itemData) {
    // Passed as a supplier, so the stream is opened only when the context calls it.
    Supplier<InputStream> inputStreamSupplier = file::getInputStream;

    logger.debug("Emitting content {}", file.getPath());

    // The same map serves as both the metadata and the fields.
    ctx.emitContent(inputStreamSupplier, itemData, itemData);
    postEmitAction(ctx, file);
  }

  /**
   * Iterate through all the children of the input directory and emit each one of them.
   *
   * If the configuration requires folders, it emits the Document also.
   *
   * @param ctx Fetch Context
   * @param file Local directory
   * @param itemData Metadata for the folder.
   * @param counter Current fetch counter, for the skipped children
   */
  private void handleDirectory(FetchContext ctx, FSFile file, Map<String, Object> itemData, long counter) {
    FSProperties properties = config.properties();
    // When directories are excluded, the folder itself is skipped but its children are still
    // traversed.
    if (properties.includeDirectories()) {
      logger.debug("Emit document {}", file.getPath());
      ctx.newDocument()
          .withMetadata(itemData)
          .withFields(itemData)  // Copy additional fields into the Doc fields map
          .emit();

      postEmitAction(ctx, file);

    } else {
      ctx.newSkip(file.getPath())
          .withConditions(Collections.singleton("Skip folder"))
          .emit();
    }

    // Each child is isolated in its own try, so one failing child is reported as an error and the
    // rest still run.
    for (FSFile child : fs.getChildren(file)) {
      try {
        FetchInputValidationResult validationResult = validator.validate(child);
        // A failing child is always skipped here, even for does-not-exist; it is never deleted as
        // in validate.
        if (validationResult.isValid()) {
          logger.debug("Emit candidate {}", child);
          ctx.newCandidate(child.getPath())
              .withIsLeafNode(child.isFile())
              .withMetadata(itemData(child, 0))
              .emit();
        } else {
          logger.debug("Not going to crawl sub item {} because of errors {}", child, validationResult.getErrors());
          ctx.emitSkip(child.getPath(), validationResult.getErrors(), itemData(child, counter));
        }
      } catch (Exception ex) {
        logger.error("FetchInput error", ex);
        ctx.emitError(child.getPath(), ex.getMessage());
      }
    }
  }
}
