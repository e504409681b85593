/*
 * Crawls SiteCore content as a tree, handling one input per fetch call. The first call has no id
 * and seeds one INITIAL_ITEM candidate per configured path. Each path is resolved to an item id
 * and re-emitted as an ITEM flagged IsInitialItem. Processing an ITEM emits a document or a skip,
 * queues its children, and for an initial item stores a checkpoint with the fetch time. When that
 * checkpoint returns as input, only changes made since the stored time are emitted, as candidates
 * or deletes.
 */
package com.ixsadex.connector.plugins.sitecore.fetcher;

import static com.ixsadex.connector.plugins.sitecore.fetcher.SiteCoreMapBuilder.builder;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreParamBuilder;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemList;
import com.ixsadex.connector.plugins.sitecore.processor.factory.SiteCoreItemProcessorFactory;
import com.ixsadex.connector.plugins.sitecore.util.SiteCoreHelper;
import com.ixsadex.connector.plugins.sitecore.util.Type;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteCoreFetcher implements ContentFetcher {
  
  private static final Logger logger = LoggerFactory.getLogger(SiteCoreFetcher.class);
  /**
   * Converts every timestamp to UTC before formatting, so stored checkpoint times do not depend on
   * the JVM zone; the same formatter parses them back in processItem.
   */
  private static final DateTimeFormatter UTC_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);
  
  private final SiteCoreConfig config;
  private final SiteCoreClient client;
  private final SiteCoreItemProcessorFactory itemProcessorFactory;
  private final CheckerProcessor<SiteCoreItem> checkerProcessor;
  
  @Inject
  public SiteCoreFetcher(
      final SiteCoreConfig config,
      final SiteCoreClient client,
      final SiteCoreItemProcessorFactory itemProcessorFactory,
      final CheckerProcessor<SiteCoreItem> checkerProcessor
  ) {
    this.config = config;
    this.client = client;
    this.itemProcessorFactory = itemProcessorFactory;
    this.checkerProcessor = checkerProcessor;
  }
  
  @Override
  public StartResult start(StartContext context) {
    // A failed login is only logged, and start still returns a normal result, so the crawl goes
    // on; catching Throwable keeps even Errors from escaping start.
    try {
      client.login();
    } catch (final Exception e) {
      logger.error("login request failed", e);
    } catch (final Throwable t) {
      logger.error("Unexpected exception while running login request ", t);
    }
    return context.newResult();
  }
  
  @Override
  public FetchResult fetch(FetchContext context) {
    final FetchInput fetchInput = context.getFetchInput();
    
    // No id marks the first call: each configured path becomes a candidate whose id is the path
    // itself.
    if (!fetchInput.hasId()) {
      config.properties().itemPaths().forEach(itemPath ->
          context.emitCandidate(
              itemPath, 
              builder().build(),
              builder().put("type", Type.INITIAL_ITEM.name()).build(),
              true
          )
      );
    } else {
      try {
        Type msgType = SiteCoreHelper.getType(fetchInput);
        switch (msgType) {
          case INITIAL_ITEM:
            processInitialItem(fetchInput, context);
            break;
          case ITEM:
            processItem(fetchInput, context);
            break;
          // Any other type is only logged and emits nothing.
          default:
            logger.warn("Invalid input type, cannot process item, : [{}]", fetchInput.toString());
        }
      } catch (final Throwable t) {
        // Every failure, including failed client calls, becomes an error for this input only, so
        // the rest of the crawl continues.
        logger.error("Cannot process item: [{}]", fetchInput.toString(), t);
        context.emitError(
            String.format(
                "Error processing item: [%s], error: [%s]",
                fetchInput.getId(),
                t.getMessage()
            )
        );
      }
    }
    
    return context.newResult();
  }
  
  @SuppressWarnings("unchecked")
  private void processInitialItem(FetchInput fetchInput, FetchContext context) throws Exception {
    // Here the id is a path seeded by fetch; only ItemID is requested, because the id is all the
    // next step needs.
    String itemPath = fetchInput.getId();
    SiteCoreItem itemData = client.getItemByPath(itemPath, SiteCoreParamBuilder.builder().put("fields", "ItemID").build());
    ImmutableMap.Builder<String, Object> metadataMapBuilder = builder()
        .put("IsInitialItem", true)
        .put("type", Type.ITEM.name());
    context.emitCandidate(
        itemData.getItemId(),
        builder().build(),
        metadataMapBuilder.build(),
        true
    );
  }
  
  @SuppressWarnings("unchecked")
  private void processItem(FetchInput fetchInput, FetchContext context) throws Exception {
    // Taken before any request, so the stored checkpoint time precedes every change made while
    // this item is processed, and the next incremental pass still sees those changes.
    final OffsetDateTime now = OffsetDateTime.now();
    // For example, sitecore_checkpoint_abc gives itemId abc with isCheckpoint true, while a plain
    // id abc passes through unchanged.
    final String itemId = fetchInput.getId().replace("sitecore_checkpoint_", "");
    final boolean isCheckpoint = fetchInput.getId().startsWith("sitecore_checkpoint_");
    
    SiteCoreItem itemData = client.getItemById(itemId,
        SiteCoreParamBuilder.builder()
            .put("includeMetadata", "true")
            .put("includeStandardTemplateFields", "true")
            .build()
    );
    
    final boolean isInitialItem = Boolean.TRUE.equals(fetchInput.getMetadata().get("IsInitialItem"));
    final String previousFetchTimeUTCString = (String) fetchInput.getMetadata().get("FetchTimeUtc");
    
    // Both a checkpoint id and a stored time are needed; a checkpoint without FetchTimeUtc falls
    // through to full processing of the item and its children.
    if (isCheckpoint && !Strings.isNullOrEmpty(previousFetchTimeUTCString)) {
      
      OffsetDateTime fetchTimeUTC = OffsetDateTime.parse(previousFetchTimeUTCString, UTC_FORMATTER);
      logger.info("Fetch item changes for initial item [{}, {}] since {}",
          itemData.getItemId(), itemData.getItemPath(), fetchTimeUTC);

      // Changes under the initial item's path are queued as candidates for full processing or
      // emitted as deletes; any action not listed in the switch is ignored.
      client.processChangesSince(itemData.getItemPath(), fetchTimeUTC, (change) -> {
        logger.debug("Incremental change found from sitecore server for initial item  [{}, {}] = {}",
            itemData.getItemId(), itemData.getItemPath(), change);

        switch (change.getAction()) {
          case Created:
          case VersionAdded:
          case Saved:
            emitItemChildCandidate(context, change.getItemId());
            break;
          case Deleted:
            context.emitDelete(
                change.getItemId().toLowerCase(),
                Sets.newHashSet("Deleted from Sitecore.")
            );
            break;
        }
      });
      
    } else {
      // Read once because it decides both how the item is emitted and whether its children are
      // queued below.
      boolean hasChildren = itemData.hasChildren();
      
      // A failed check skips only this item; its children are still queued further down.
      final CheckerResult result = checkerProcessor.process(itemData);
      
      if (result.passed()) {
        Map<String, Object> processedFields = itemProcessorFactory.create(itemData).process();
        Map<String, Object> flat = flatMap(processedFields);
        // Only leaf items are tested for media: a media item goes through handleMediaItem, while
        // an item with children is always emitted as a plain document.
        if (!hasChildren) {
          logger.info("Item [{}, {}] doesn't have children", itemData.getItemId(), itemData.getItemPath());
          if (SiteCoreHelper.isMediaItem(itemData)) {
            handleMediaItem(itemData, context, flat);
          } else {
            context.emitDocument(itemData.getItemId(), flat);
          }
        } else {
          context.emitDocument(itemData.getItemId(), flat);
        }
      } else {
        // The checker's failure reasons become the skip reasons, or an empty set when no failure
        // details exist.
        final Set<String> skipConditions = (Set<String>) Optional.ofNullable(result)
            .flatMap(CheckerResult::getFailedResult)
            .map(FailedCheckerResult::getFailures)
            .orElse(Collections.emptySet());
        logger.warn("Item will be skipped: [{}, {}], due to: {}", itemData.getItemId(), itemData.getItemPath(), skipConditions);
        context.emitSkip(itemId, skipConditions);
      }
      
      if (hasChildren) {
        logger.info("Item [{}, {}] has children", itemData.getItemId(), itemData.getItemPath());
        // Children arrive with only ItemID and carry no IsInitialItem flag, so they never write
        // checkpoints.
        SiteCoreItemList children = client.getItemChildren(itemId, SiteCoreParamBuilder.builder().put("fields", "ItemID").build());
        children.getItemsList().forEach(child ->
            context.emitCandidate(
                child.getItemId(),
                builder().build(),
                builder().put("type", Type.ITEM.name()).build(),
                true
            )
        );
      }
    }
    
    // Runs after both branches, so every full or incremental pass over a root replaces its
    // checkpoint with a newer FetchTimeUtc; the prefix added here is stripped again when the
    // checkpoint returns.
    if (isInitialItem) {
      context.emitCheckpoint(
          "sitecore_checkpoint_" + itemId,
          builder()
              .put("FetchTimeUtc", UTC_FORMATTER.format(now))
              .put("type", Type.ITEM.name())
              .put("IsInitialItem", true)
              .build()
      );
    }
  }
  
  @SuppressWarnings("unchecked")
  private void emitItemChildCandidate(final FetchContext context, final String childItemId) {
    context.emitCandidate(childItemId,
        builder().build(),
        builder()
            .put("type", Type.ITEM.name())
            .put("IsInitialItem", false)
            .build(),
        true
    );
  }
  
  /**
   * The original URL is the content id, and the bytes come from the parameter-stripped URL through
   * a supplier, so the download happens only when that supplier is called. The item's id, path and
   * cleaned URL are added to its fields, and any exception becomes an error keyed by the item id.
   */
  @SuppressWarnings("unchecked")
  private void handleMediaItem(final SiteCoreItem itemData, final FetchContext context, final Map<String, Object> flat) {
    final String mediaItemURL = itemData.getMediaItemURL();
    try {
      String cleanMediaItemURL = SiteCoreHelper.removeParameters(SiteCoreHelper.removeParameters(mediaItemURL));
      
      flat.put("parentItem", itemData.getItemId());
      flat.put("parentItemPath", itemData.getItemPath());
      flat.put("ItemMedialUrl", cleanMediaItemURL);
      
      context.emitContent(
          mediaItemURL,
          () -> client.getMediaItemData(cleanMediaItemURL),
          flat,
          builder().put("type", Type.MEDIA_ITEM.name()).build()
      );
    } catch (final Exception e) {
      context.emitError(
          itemData.getItemId(),
          String.format("Could not emit media item [%s] content", mediaItemURL)
      );
    }
  }
  
  /**
   * For example, {a: 1, b: {c: 2, d: null}} becomes {a: 1, b_c: 2}; a top-level key b_c beside a
   * nested b.c makes Collectors.toMap throw IllegalStateException.
   */
  public static Map<String, Object> flatMap(Map<String, Object> additionalFields) {
    return additionalFields.entrySet().stream()
        .flatMap(SiteCoreFetcher::flatEntry)
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
  
  // Nested maps are flattened into entries whose keys are joined with '_'; null values are dropped.
  private static Stream<Map.Entry<String, Object>> flatEntry(Map.Entry<String, Object> entry) {
    // Stream.flatMap treats this null as an empty stream, so null-valued top-level entries
    // disappear.
    if (entry.getValue() == null) {
      return null;
    } else if (entry.getValue() instanceof Map) {
      Map<String, Object> value = ((Map<String, Object>) entry.getValue())
          .entrySet()
          .stream()
          .filter(e -> e.getValue() != null)
          .collect(Collectors.toMap(e -> entry.getKey() + "_" + e.getKey(), Map.Entry::getValue));
      // Recursion collects every prefix, so {a: {b: {c: 1}}} becomes a_b_c.
      return value.entrySet().stream().flatMap(SiteCoreFetcher::flatEntry);
    } else {
      return Stream.of(entry);
    }
  }
}
