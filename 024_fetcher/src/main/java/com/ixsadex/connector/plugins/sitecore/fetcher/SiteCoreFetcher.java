/*
 * Crawls Sitecore content for a connector: `start` logs in, then `fetch` is called once per input
 * and routes it by the "type" metadata stored on each candidate. With no input id, each configured
 * item path is queued as an INITIAL_ITEM. Each initial item path is resolved to its ItemID and
 * queued as an ITEM marked IsInitialItem. Fetching an ITEM emits a document, media content or a
 * skip, and queues its children. For initial items it also stores a checkpoint, which a later
 * fetch turns into a query for changes made since that stored time.
 */
package com.ixsadex.connector.plugins.sitecore.fetcher;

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
     * Formats instants converted to UTC, so each checkpoint time string carries a UTC offset and
     * is parsed back by processItem.
     */
    private static final DateTimeFormatter UTC_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

    private final SiteCoreConfig config;
    private final SiteCoreClient client;
    private final SiteCoreItemProcessorFactory itemProcessorFactory;
    private final CheckerProcessor<SiteCoreItem> checkerProcessor;

    @Inject
    public SiteCoreFetcher(SiteCoreConfig config, SiteCoreClient client,
                           SiteCoreItemProcessorFactory itemProcessorFactory, CheckerProcessor<SiteCoreItem> checkerProcessor) {
        this.config = config;
        this.client = client;
        this.itemProcessorFactory = itemProcessorFactory;
        this.checkerProcessor = checkerProcessor;
    }

    /**
     * Login failures of any kind are only logged. The start result is returned anyway, so later
     * client calls run without a successful login.
     */
    @Override
    public StartResult start(StartContext context) {
        try {
            client.login();
        } catch (Exception e) {
            logger.error("login request failed", e);
        } catch (Throwable t) {
            logger.error("Unexpected exception while running login request ", t);
        }
        return context.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext context) {
        FetchInput fetchInput = context.getFetchInput();

        // An input without an id starts the crawl. Every configured path becomes a candidate typed
        // INITIAL_ITEM, and each one comes back later through the switch below.
        if (!fetchInput.hasId()) {
            config.properties().itemPaths().forEach(itemPath ->
                    context.emitCandidate(itemPath, SiteCoreMapBuilder.builder().build(),
                            SiteCoreMapBuilder.builder().put("type", Type.INITIAL_ITEM.name()).build(), true));
            return context.newResult();
        }

        try {
            Type msgType = SiteCoreHelper.getType(fetchInput);
            switch (msgType) {
                case INITIAL_ITEM:
                    processInitialItem(fetchInput, context);
                    break;
                case ITEM:
                    processItem(fetchInput, context);
                    break;
                default:
                    logger.warn("Invalid input type, cannot process item, : [{}]", fetchInput);
            }
        } catch (Throwable t) {
            logger.error("Cannot process item: [{}]", fetchInput.toString(), t);
            context.emitError(String.format("Error processing item: [%s], error: [%s]", fetchInput.getId(), t.getMessage()));
        }
        return context.newResult();
    }

    /**
     * Requests only the ItemID field, since only the id is needed to queue the item as an ITEM
     * with IsInitialItem set to true.
     */
    private void processInitialItem(FetchInput fetchInput, FetchContext context) throws Exception {
        String itemPath = fetchInput.getId();
        SiteCoreItem itemData = client.getItemByPath(itemPath, SiteCoreParamBuilder.builder()
                .put("fields", "ItemID").build());
        ImmutableMap.Builder<String, Object> metadataMapBuilder = SiteCoreMapBuilder.builder()
                .put("IsInitialItem", true)
                .put("type", Type.ITEM.name());
         context.emitCandidate(itemData.getItemId(), SiteCoreMapBuilder.builder().build(), metadataMapBuilder.build(), true);
    }

    private void processItem(FetchInput fetchInput, FetchContext context) throws Exception {
        // Taken before any server call, so changes made while this fetch runs fall after the time
        // written into the checkpoint.
        final OffsetDateTime now = OffsetDateTime.now();
        // Checkpoint ids are the item id with the prefix added at emitCheckpoint below. Stripping
        // the prefix gives the real id; ordinary ids pass through unchanged.
        final String itemId = fetchInput.getId().replace("sitecore_checkpoint_", "");
        boolean isCheckpoint = fetchInput.getId().startsWith("sitecore_checkpoint_");
        SiteCoreItem itemData = client.getItemById(itemId, SiteCoreParamBuilder.builder()
                .put("includeMetadata", "true")
                .put("includeStandardTemplateFields", "true").build());
        // Only metadata holding Boolean true counts. A missing key or a false value means no
        // checkpoint is written for this item.
        boolean isInitialItem = Boolean.TRUE.equals(fetchInput.getMetadata().get("IsInitialItem"));
        String previousFetchTimeUTCString = (String) fetchInput.getMetadata().get("FetchTimeUtc");
        // Incremental mode needs both the checkpoint prefix and a stored time. If the time is
        // missing or empty, the checkpoint id falls through to a full fetch of the item.
        if (isCheckpoint && !Strings.isNullOrEmpty(previousFetchTimeUTCString)) {
            final OffsetDateTime fetchTimeUTC = OffsetDateTime.parse(previousFetchTimeUTCString, UTC_FORMATTER);
            logger.info("Fetch item changes for initial item [{}, {}] since {}", itemData.getItemId(), itemData.getItemPath(), fetchTimeUTC);
            // Created, VersionAdded and Saved changes queue the changed item for a full fetch.
            // Deleted changes remove it by its lowercased id. Any other action is ignored.
            client.processChangesSince(itemData.getItemPath(), fetchTimeUTC, change -> {
                logger.debug("Incremental change found from sitecore server for initial item  [{}, {}] = {}", itemData.getItemId(), itemData.getItemPath(), change);
                switch (change.getAction()) {
                    case Created:
                    case VersionAdded:
                    case Saved:
                        emitItemChildCandidate(context, change.getItemId());
                        break;
                    case Deleted:
                        context.emitDelete(change.getItemId().toLowerCase(), Sets.newHashSet("Deleted from Sitecore."));
                        break;
                    default:
                        break;
                }
            });
        } else {
            boolean hasChildren = itemData.hasChildren();

            // The checker decides whether this item is indexed, but its children are queued below
            // even when it is skipped.
            CheckerResult result = checkerProcessor.process(itemData);
            if (result.passed()) {
                Map<String, Object> processedFields = itemProcessorFactory.create(itemData).process();
                Map<String, Object> flat = flatMap(processedFields);
                // Only leaf items are checked for media. An item with children is always emitted
                // as a plain document.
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
                // Failure reasons fall back to an empty set when the result holds no failed
                // result.
                Set<String> skipConditions = Optional.ofNullable(result).flatMap(CheckerResult::getFailedResult)
                        .map(FailedCheckerResult::getFailures)
                        .orElse(Collections.emptySet());
                logger.warn("Item will be skipped: [{}, {}], due to: {}", itemData.getItemId(), itemData.getItemPath(), skipConditions);
                context.emitSkip(itemId, skipConditions);
            }
            if (hasChildren) {
                logger.info("Item [{}, {}] has children", itemData.getItemId(), itemData.getItemPath());
                SiteCoreItemList children = client.getItemChildren(itemId, SiteCoreParamBuilder.builder().put("fields", "ItemID")
                        .build());
                children.getItemsList().forEach(child -> context.emitCandidate(child.getItemId(), SiteCoreMapBuilder.builder().build(), SiteCoreMapBuilder.builder().put("type", Type.ITEM.name()).build(), true));
            }
        }
        // Runs after both branches, so a checkpoint fetch of an initial item stores a fresh time
        // and the incremental cycle repeats on the next crawl.
        if (isInitialItem) {
            context.emitCheckpoint("sitecore_checkpoint_" + itemId, SiteCoreMapBuilder.builder()
                    .put("FetchTimeUtc", UTC_FORMATTER.format(now))
                    .put("type", Type.ITEM.name())
                    .put("IsInitialItem", true)
                    .build());
        }
    }

    /**
     * Marks IsInitialItem false, so a changed item found in incremental mode never writes a
     * checkpoint of its own.
     */
    private void emitItemChildCandidate(FetchContext context, String childItemId) {
        context.emitCandidate(childItemId, SiteCoreMapBuilder.builder().build(),
                SiteCoreMapBuilder.builder().put("type", Type.ITEM.name())
                        .put("IsInitialItem", false)
                        .build(), true);
    }

    /**
     * Adds the parent item id and path to the fields, then sets ItemPath to the URL with
     * parameters removed.
     */
    private void handleMediaItem(SiteCoreItem itemData, FetchContext context, Map<String, Object> flat) {
        String mediaItemURL = itemData.getMediaItemURL();
        try {
            String cleanMediaItemURL = SiteCoreHelper.removeParameters(SiteCoreHelper.removeParameters(mediaItemURL));
            flat.put("parentItem", itemData.getItemId());
            flat.put("parentItemPath", itemData.getItemPath());
            flat.put("ItemPath", cleanMediaItemURL);
            // The emitted id is the original URL. The supplier downloads from the cleaned URL only
            // when the content is read.
            context.emitContent(mediaItemURL, () -> client.getMediaItemData(cleanMediaItemURL),
                    flat, SiteCoreMapBuilder.builder()
                            .put("type", Type.MEDIA_ITEM.name())
                            .build());
        } catch (Exception e) {
            // A failure while the fields are prepared or the content is emitted becomes an error
            // on the item, so fetch still returns normally.
            context.emitError(itemData.getItemId(), String.format("Could not emit media item [%s] content", mediaItemURL));
        }
    }

    /**
     * Turns nested maps into one level by joining keys with "_". For example, {a={b=1, c={d=2}},
     * e=null} becomes {a_b=1, a_c_d=2}, with the null value dropped. Collectors.toMap throws
     * IllegalStateException if two paths give the same key, for example a top-level "a_b" next to
     * a nested a.b.
     */
    public static Map<String, Object> flatMap(Map<String, Object> additionalFields) {
        return additionalFields.entrySet()
                .stream()
                .flatMap(SiteCoreFetcher::flatEntry)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private static Stream<Map.Entry<String, Object>> flatEntry(Map.Entry<String, Object> entry) {
        // Returning null works because Stream.flatMap treats a null mapped stream as empty, so
        // entries with null values disappear.
        if (entry.getValue() == null) {
            return null;
        }
        // Prefixes each non-null inner key with the outer key, then recurses, so deeper levels
        // gain one prefix per level.
        if (entry.getValue() instanceof Map) {
            Map<String, Object> value = ((Map<String, Object>)entry.getValue())
                    .entrySet()
                    .stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(e -> entry.getKey() + "_" + e.getKey(), Map.Entry::getValue));
            return value.entrySet().stream()
                    .flatMap(SiteCoreFetcher::flatEntry);
        }
        return Stream.of(entry);
    }

}
