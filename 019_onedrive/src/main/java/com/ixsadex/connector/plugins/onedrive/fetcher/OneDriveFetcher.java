/*
 * Walks drives through a chain of candidates that fetch routes by id and by the "type" metadata.
 * An input with no id seeds the crawl with user candidates, either taken straight from the
 * configured users filter or from a "users_checkpoint" that pages through users. Each user becomes
 * one candidate per drive, and each drive page emits its follow-up page or delta checkpoint before
 * turning its items into deletes, folder documents or file content that pass validator checks
 * first. The isRunning flag is set by start and cleared by stop, and candidates and items are
 * dropped while it is false, so start must run before fetch emits anything.
 */
package com.ixsadex.connector.plugins.onedrive.fetcher;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.connector.plugins.onedrive.model.OneDrive;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItem;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.connector.plugins.onedrive.model.OneDrivePermission;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.connector.plugins.onedrive.validation.OneDriveInputValidator;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDriveFetcher implements ContentFetcher {

    private final static Logger logger = LoggerFactory.getLogger(OneDriveFetcher.class);
    public static final String NAME = "content";

    private final OneDriveClient driveClient;
    private final OneDriveConfig config;
    private final OneDriveInputValidator validator;
    /**
     * False until start runs and false again after stop; emitCandidate and processDriveItem both
     * read it, so clearing it stops new candidates and the remaining items of a page.
     */
    private final AtomicBoolean isRunning;
    /**
     * Read once in the constructor, so getACLs follows the security setting as it was when this
     * fetcher was built.
     */
    private final boolean enableSecurityTrimming;

    @Inject
    public OneDriveFetcher(OneDriveClient driveClient, OneDriveConfig config, OneDriveInputValidator validator) {
        this.driveClient = driveClient;
        this.config = config;
        this.validator = validator;
        isRunning = new AtomicBoolean(false);
        enableSecurityTrimming = config.properties().security().enabled();
    }

    @Override
    public StartResult start(StartContext startContext) {
        // Without this, every emitCandidate call and every drive item is silently dropped.
        isRunning.set(true);
        return startContext.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext fetchContext) {
        FetchInput fetchInput = fetchContext.getFetchInput();
        logger.info("Received input: {}, type: [{}]", fetchInput, fetchInput.getMetadata().get("type"));
        try {
            // An input without an id is the seed of a crawl; it only emits candidates and returns.
            if(!fetchInput.hasId()) {
                // With a users filter, each listed id becomes a transient "user" candidate and
                // user paging is skipped entirely; otherwise a single non-transient
                // "users_checkpoint" candidate starts paging.
                if(!isNullOrEmpty(config.properties().usersFilter())) {

                    Map<String, Object> userMetadata = new HashMap<>();
                    userMetadata.put("type", "user");

                    config.properties().usersFilter()
                            .forEach(userId -> emitCandidate(fetchContext, userId, Collections.emptyMap(), userMetadata, true));

                } else {
                    // The value "initial_request" is handed to driveClient.getUsersPage as the
                    // page URL, just like a real next or delta link.
                    emitCandidate(fetchContext,
                            "users_checkpoint",
                            Maps.newHashMap(),
                            ImmutableMap.<String, Object>builder().put("page_link", "initial_request").build());
                }

                return fetchContext.newResult();
            }

            // Matched by id before the switch because the seed candidate's metadata holds only
            // "page_link" and no "type".
            if(fetchInput.getId().equals("users_checkpoint")) {
                handleUsersPage(fetchInput, fetchContext);
                return fetchContext.newResult();
            }

            // An input with no "type" gives a null here, and a switch on a null String throws
            // NullPointerException, which the RuntimeException branch below reports as a fetch
            // error.
            String fetchInputType = (String) fetchInput.getMetadata().get("type");

            switch (fetchInputType) {
                case "user_page": {
                    handleUsersPage(fetchInput, fetchContext);
                    break;
                } case "user": {
                    handleUser(fetchInput, fetchContext);
                    break;
                } case "drive_page": {
                    handleDrivePage(fetchInput, fetchContext);
                    break;
                }
                default: {
                    logger.warn("Invalid fetch input type: [{}]", fetchInputType);
                }
            }

        } catch (RuntimeException e) {
            logger.error(String.format("Problem while fetching: %s", fetchInput), e);
            fetchContext.emitError(String.format("Problem while fetching: %s", e.getMessage()));
        } catch (Throwable t) {
            logger.error("Unexpected exception", t);
            fetchContext.emitError(String.format("Unexpected exception: %s", t.getMessage()));
        }

        return fetchContext.newResult();
    }

    /**
     * Emits every user on the page, then either a candidate for the next page or, on the last
     * page, a checkpoint holding the delta link; a next link wins over a delta link, and a page
     * with neither ends the chain.
     */
    private void handleUsersPage(FetchInput fetchInput, FetchContext fetchContext) throws Exception {

        String usersPageURL = (String) fetchInput.getMetadata().get("page_link");

        // A missing page link emits an error and no candidates.
        if(Strings.isNullOrEmpty(usersPageURL)) {
            fetchContext.emitError("Invalid page URL: [{}]", fetchInput.toString());
            return;
        }

        OneDriveUserPage page = driveClient.getUsersPage(usersPageURL);
        logger.info("users page: [{}], items: [{}]", fetchInput.getId(), page.getItems().size());

        // One metadata map is shared by every user candidate emitted from this page.
        Map<String, Object> userMetadata = new HashMap<>();
        userMetadata.put("type", "user");

        page.getItems().forEach(user ->
                emitCandidate(fetchContext, user.getId(), Collections.emptyMap(), userMetadata, true));

        if(!Strings.isNullOrEmpty(page.getNextLink())) {

            Map<String, Object> userPageMetadata = new HashMap<>();
            userPageMetadata.put("type", "user_page");
            userPageMetadata.put("page_link", page.getNextLink());

            // A random UUID gives each page candidate its own id, so two pages never share one.
            emitCandidate(fetchContext, String.format("users_page_%s", UUID.randomUUID().toString()),
                    Collections.emptyMap(), userPageMetadata, true);

        } else if(!Strings.isNullOrEmpty(page.getDeltatLink())) {

            Map<String, Object> userPageMetadata = new HashMap<>();
            userPageMetadata.put("type", "user_page");
            userPageMetadata.put("page_link", page.getDeltatLink());

            // Stored under the same id as the seed, with type "user_page", so a later fetch of it
            // goes through the id check in fetch and resumes from the delta link.
            fetchContext.emitCheckpoint("users_checkpoint", userPageMetadata);
        }
    }

    /**
     * Emits one non-transient candidate per drive, with the id "drive_<driveId>", which is also
     * the id handleDrivePage uses for that drive's delta checkpoint.
     */
    private void handleUser(FetchInput userFetchInput, FetchContext fetchContext) {
        String userId = userFetchInput.getId();
        Iterator<OneDrive> drives = driveClient.getUserDrives(userId);

        while(drives.hasNext()) {
            OneDrive drive = drives.next();

            Map<String, Object> drivePageMetadata = new HashMap<>();
            drivePageMetadata.put("type", "drive_page");
            drivePageMetadata.put("driveId", drive.getId());
            drivePageMetadata.put("page_link", "initial_request");

            emitCandidate(fetchContext, String.format("drive_%s", drive.getId()),
                    Collections.emptyMap(), drivePageMetadata);
        }
    }

    /**
     * Both driveId and page_link are required; the continuation is emitted before any item is
     * processed, so it is already queued if an item throws partway through the page.
     */
    private void handleDrivePage(FetchInput fetchInput, FetchContext fetchContext) throws Exception {

        String driveId = (String) fetchInput.getMetadata().get("driveId");
        String drivePageURL = (String) fetchInput.getMetadata().get("page_link");

        if(Strings.isNullOrEmpty(drivePageURL) || Strings.isNullOrEmpty(driveId)) {
            fetchContext.emitError("Invalid fetchInput: [{}]", fetchInput.toString());
            return;
        }

        OneDriveItemPage page = driveClient.getDriveItemPage(driveId, drivePageURL);

        logger.info("drive items page: [{}], items: [{}]", fetchInput.getId(), page.getItems().size());

        if(!Strings.isNullOrEmpty(page.getNextLink())) {

            Map<String, Object> drivePageMetadata = new HashMap<>();
            drivePageMetadata.put("type", "drive_page");
            drivePageMetadata.put("driveId", driveId);
            drivePageMetadata.put("page_link", page.getNextLink());

            emitCandidate(fetchContext, String.format("drive_page_%s", UUID.randomUUID().toString()),
                    Collections.emptyMap(), drivePageMetadata, true);
        } else if(!Strings.isNullOrEmpty(page.getDeltatLink())) {
            logger.info("page.getDeltatLink() -> {} ", page.getDeltatLink());

            Map<String, Object> drivePageMetadata = new HashMap<>();
            drivePageMetadata.put("type", "drive_page");
            drivePageMetadata.put("driveId", driveId);
            drivePageMetadata.put("page_link", page.getDeltatLink());

            // Keyed by the drive candidate id from handleUser, so the drive's next crawl starts
            // from this delta link rather than "initial_request".
            fetchContext.emitCheckpoint(String.format("drive_%s", driveId), drivePageMetadata);
        }

        page.getItems().forEach(driveItem -> this.processDriveItem(driveItem, driveId, fetchContext));
    }

    /**
     * Once stop has cleared the flag, each remaining item on the page returns here without
     * emitting anything.
     */
    private void processDriveItem(OneDriveItem item, String driveId, FetchContext fetchContext) {
        if (!isRunning.get()) {
            return;
        }

        // Checked before the folder test, so a deleted folder or file is always emitted as a
        // delete.
        if (item.hasField("deleted.state")) {
            processDelete(fetchContext, item);
            return;
        }

        if (item.isFolder()) {
            processFolder(fetchContext, item, driveId);
        } else {
            processFile(fetchContext, item, driveId);
        }
    }

    private void processDelete(FetchContext fetchContext, OneDriveItem item) {
        fetchContext.emitDelete(item.getId(), Sets.newHashSet("removed from source"));
        logger.debug("Removing item: {}", item.getId());
    }

    /**
     * Folders pass only the URL regex check; extension and size checks apply to files alone, and a
     * folder is emitted as a document without content.
     */
    private void processFolder(FetchContext fetchContext, OneDriveItem item, String driveId) {
        // Each step yields true when the checker reports no failure and false after emitting a
        // skip that carries the failures; the ifContinue steps follow on that result.
        ChainedContinueSupplier.chained(() -> validator.regexChecker(item::getWebUrl)
                .map(error -> emitSkip(item.getId(), fetchContext, error))
                .orElse(true))
                .ifContinue(() -> emitDocument(fetchContext, driveId, item));
    }

    /**
     * Returns false, like emitSkip, as the last step of the chain.
     */
    private boolean emitDocument(FetchContext fetchContext, String driveId, OneDriveItem item) {
        logger.info("Emitting folder: [{}]", item.getWebUrl());
        fetchContext.newDocument(item.getId())
                .fields(m -> processFields(m, item.getFields()))
                .withACLs(getACLs(item.getId(), driveId))
                .emit();
        return false;
    }

    /**
     * Checks run in a fixed order, regex on the web URL, then extension on the web URL, then item
     * size, and the first failure becomes a skip with no content emitted.
     */
    private void processFile(FetchContext fetchContext, OneDriveItem item, String driveId) {
        ChainedContinueSupplier.chained(() -> validator.regexChecker(item::getWebUrl)
                .map(error -> emitSkip(item.getId(), fetchContext, error))
                .orElse(true))
                .ifContinue(() -> validator.extensionChecker(item::getWebUrl)
                        .map(error -> emitSkip(item.getId(), fetchContext, error))
                        .orElse(true))
                .ifContinue(() -> validator.sizeChecker(item::getSize)
                        .map(error -> emitSkip(item.getId(), fetchContext, error))
                        .orElse(true))
                .ifContinue(() -> emitContent(fetchContext, driveId, item));
    }

    private Boolean emitContent(FetchContext fetchContext, String driveId, OneDriveItem item) {
        logger.info("Emitting item: [{}]", item.getWebUrl());

        // The download is deferred until the supplier is invoked; a failure there is logged with
        // the item URL and rethrown unchecked, because a Supplier cannot throw checked exceptions.
        Supplier<InputStream> contentSupplier = () -> {
            try {
                return driveClient.getItemContent(driveId, item.getId());
            } catch (Exception e) {
                logger.error("Problem while fetching file content for onedrive url : [{}]", item.getWebUrl());
                throw new RuntimeException(e);
            }
        };

        fetchContext.newContent(item.getId(), contentSupplier)
                .fields(m -> processFields(m, item.getFields()))
                .withACLs(getACLs(item.getId(), driveId))
                .emit();
        return false;
    }


    private boolean emitSkip(String id, FetchContext fetchContext, FailedCheckerResult error) {
        fetchContext.newSkip(id)
                .withConditions(error.getFailures())
                .emit();
        return false;
    }

    /**
     * Each value goes to the setter matching its runtime class; a null value or any other type,
     * such as a nested map, matches no branch and is only logged.
     */
    private void processFields(MapBuilder m, Map<String, Object> fields) {
        fields.forEach((k, v) -> {
            if (v instanceof Double)
                m.setDouble(k, (Double) v);
            else if (v instanceof String)
                m.setString(k, (String) v);
            else if (v instanceof Boolean)
                m.setBoolean(k, (Boolean) v);
            else if (v instanceof Date)
                m.setDate(k, (Date) v);
            else if (v instanceof Float)
                m.setFloat(k, (Float) v);
            else if (v instanceof Long)
                m.setLong(k, (Long) v);
            else if (v instanceof Integer)
                m.setInteger(k, (Integer) v);
            else if (v instanceof Collection) {
                // Collections of any kind are copied into a list and stored as a multi-valued
                // string field.
                List<String> list = new ArrayList<>((Collection) v);
                m.setStrings(k, list);
            } else logger.warn("Metadata with key={}, value={}, not added", k, v);
        });
    }

    /**
     * Returns an empty list when security trimming is off; otherwise each item costs one
     * permission lookup, and only permissions that carry "grantedTo.user.id" contribute an id.
     */
    private List<String> getACLs(String itemId, String driveId) {
        if(!enableSecurityTrimming) {
            return Collections.emptyList();
        }

        // Wrapping the client call in an Iterable lets StreamSupport stream the permission
        // iterator it returns.
        Iterable<OneDrivePermission> iterable = () -> driveClient.getPermissions(driveId, itemId);
        return StreamSupport.stream(iterable.spliterator(), false)
                .map(p -> (String) p.getField("grantedTo.user.id", String.class))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public StopResult stop(StopContext stopContext) {
        try {
            // A failure to stop the client is only logged, so the flag is still cleared and a stop
            // result is still returned.
            driveClient.stop();
        } catch (Exception e) {
            logger.error("OneDrive client was not stopped: " + e.getMessage(), e);
        }
        // From here on, emitCandidate and processDriveItem do nothing.
        isRunning.set(false);
        logger.info("OneDrive fetcher stopped");
        return stopContext.newResult();
    }

    /**
     * This overload emits non-transient candidates; it is used for the users seed and for drive
     * candidates, while page candidates and filtered users go through the transient form.
     */
    private void emitCandidate(FetchContext fetchContext, String candidateId, Map<String, Object> fields, Map<String, Object> metadata) {
        emitCandidate(fetchContext, candidateId, fields, metadata, false);
    }

    private void emitCandidate(FetchContext fetchContext, String candidateId, Map<String, Object> fields,
                               Map<String, Object> metadata, boolean isTransient) {
        // While not running, candidates are dropped without an error or a log line.
        if (isRunning.get()) {
            fetchContext.emitCandidate(candidateId, fields, metadata, isTransient);
        }
    }

    /**
     * Treats a null collection the same as an empty one, so a missing users filter falls back to
     * user paging.
     */
    private <E> boolean isNullOrEmpty(Collection<E> collection) {
        return (collection == null || collection.isEmpty());
    }
}
