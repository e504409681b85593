/*
 * Decides, for one fetch input, which of three jobs to run, and emits the results through the
 * Emitter. An input with no id or with INITIAL metadata starts a crawl: a checkpoint, one
 * candidate per configured type, and optionally the user/group ACL graph. An input whose id is a
 * configured type and whose metadata is empty is expanded into path candidates, with one AEM query
 * per configured path. Any other input is resolved to an item; its links become candidates, and
 * its content is emitted or skipped by comparing its modified time and ACL digest with its last
 * checkpoint.
 */
package com.ixsadex.connector.plugins.aem.fetcher;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.data.AEMData;
import com.ixsadex.connector.plugins.aem.data.AEMService;
import com.ixsadex.connector.plugins.aem.data.DataResolver;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;
import com.ixsadex.connector.plugins.aem.response.AEMResponse;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business logic for fetching data from AEM.
 */
public class AEMProcessor {

    public static final String DIGEST = "digest";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";
    /**
     * Selects nodes whose type is rep:Group or rep:User, the two type clauses joined by OR, and
     * returns only the uuid, principal name and member list that indexACLHierarchy reads.
     */
    public static final Map<String, String> PRINCIPAL_QUERY = Map.of(
            "p.properties", "jcr:uuid rep:principalName rep:members",
            "1_group.type", "rep:Group",
            "2_group.type", "rep:User",
            "p.or", "true",
            "p.hits", "selective"
    );

    /**
     * Metadata key that sends an input back to type-candidate emission; process writes it into the
     * crawl's first checkpoint.
     */
    public static final String INITIAL = "initial";

    private final Logger logger = LoggerFactory.getLogger(AEMProcessor.class);

    private final ConfigWrapper config;
    private final AEMService aemService;
    private final DataResolver resolver;

    @Inject
    public AEMProcessor(ConfigWrapper configWrapper, AEMService aemService, DataResolver resolver) {
        this.config = configWrapper;
        this.aemService = aemService;
        this.resolver = resolver;
    }

    /**
     * Each branch returns after its own emits, so one input triggers exactly one of the three
     * jobs.
     */
    public void process(final FetchInput input, final Emitter emitter) {

        if (shouldEmitTypeCandidates(input)) {
            // The start checkpoint is emitted before ACL indexing, so it is written even if
            // indexing fails.
            emitter.emitCheckpoint(" ", Map.of(INITIAL, true));
            logger.info("Emitting type candidates.");
            // Type candidates carry empty metadata, so when they come back as inputs
            // shouldEmitCandidates matches them and they are expanded into paths.
            config.getAemTypes().forEach(t -> emitter.emitCandidate(t, new HashMap<>()));
            if (!config.getSecurityTrimmingEnabled()) {
                return;
            }
            try {
                indexACLHierarchy(emitter);
            } catch (AEMServiceException e) {
                logger.error("Users/Groups indexing exception", e);
                emitter.emitError(input.getId(), "Unable to index users/groups: " + e.getMessage());
            }
            return;
        }

        if (shouldEmitCandidates(input)) {
            try {
                logger.info("Emitting path candidates.");
                processType(input.getId(), emitter);
            } catch (AEMServiceException e) {
                logger.error("Could not fetch candidates.", e);
                emitter.emitError(input.getId(), "Could not fetch candidates: " + e.getMessage());
            }
            return;
        }

        final String id = input.getId();
        final Optional<AEMData> data;

        try {
            // An empty Optional means the item no longer exists and it is deleted below. A service
            // failure emits an error and no checkpoint, so the next run still compares against the
            // old stored values.
            data = resolver.fetch(id);
        } catch (AEMServiceException e) {
            logger.error("Could not fetch data :" + id, e);
            emitter.emitError(id, "Could not fetch data: " + e.getMessage());
            return;
        }

        if (data.isEmpty()) {
            logger.debug("Deleting {}", id);
            emitter.emitDelete(id, "Not Found");
            return;
        }

        // Links are emitted before the unmodified check, so children are still discovered when the
        // item's own content is skipped.
        processLinks(data.get(), emitter);

        // Map.of rejects null values, so the item's digest must be non-null here. These two values
        // are what isUnmodified reads back on the next run.
        Map<String, Object> metadata = Map.of(MODIFIED_TIME, data.get().getLastUpdate(),
                DIGEST, data.get().getAcls().getDigest());

        if (isUnmodified(data.get(), input)) {
            logger.debug("Skipping {}", id);
            emitter.emitSkip(id, "Unmodified");
            // The checkpoint is emitted again on a skip, so the stored time and digest stay in
            // place for the next comparison.
            emitter.emitCheckpoint(id, metadata);
            return;
        }

        try {
            // The checkpoint follows the content emit. If opening the stream or emitting fails,
            // the previous checkpoint remains and the item is compared again next time.
            final InputStream is = data.get().getContentStream(aemService, config);
            emitter.emitData(data.get(), is);
            emitter.emitCheckpoint(id, metadata);
        } catch (ContentEmitException | AEMServiceException e) {
            logger.error("Could not process data.", e);
            emitter.emitError(id, "Could not process data: " + e.getMessage());
        }
    }

    /**
     * Works in two passes. First every hit is collected by jcr:uuid, and a duplicate uuid keeps
     * the last hit; then one ACL node is emitted per principal. The uuids in rep:members are
     * translated to principal names, and members missing from the query result are dropped. For
     * example, members [u1, u9], where only u1 was returned, yield just u1's principal name.
     */
    private void indexACLHierarchy(Emitter emitter) throws AEMServiceException {
        logger.info("Fetching access control hierarchy");
        Map<String, AEMResponse.Hit> principals = new HashMap<>();

        aemService.query(PRINCIPAL_QUERY, h -> principals.put(h.get("jcr:uuid"), h));
        principals.keySet().forEach(id -> {
            AEMResponse.Hit h = principals.get(id);
            String principalName = h.get("rep:principalName");
            List<String> members = h.get("rep:members");
            if (members == null) {
                emitter.emitAcl(principalName, List.of());
            } else {
                List<String> memberList = members.stream()
                        .filter(principals::containsKey)
                        .map(m -> (String) principals.get(m).get("rep:principalName"))
                        .collect(Collectors.toList());
                emitter.emitAcl(principalName, memberList);
            }
        });
        // Old ACL documents are removed only after every current node has been emitted with this
        // run's id.
        emitter.emitDeleteOldAcl();
    }

    /**
     * Matches only inputs with empty metadata whose id is one of the configured types, as with the
     * type candidates emitted by the first branch of process.
     */
    private boolean shouldEmitCandidates(final FetchInput input) {
        return input.getMetadata().size() == 0 && config.getAemTypes().contains(input.getId());
    }

    /**
     * Checked first in process, so an input with INITIAL metadata starts a crawl even if its id is
     * a type or an item.
     */
    private boolean shouldEmitTypeCandidates(final FetchInput input) {
        return !input.hasId()
                || (input.getMetadata() != null && input.getMetadata().containsKey(INITIAL));
    }

    /**
     * Each kept link becomes a candidate whose fields hold the parent item's id and the type taken
     * from the link's extension; its metadata stays empty.
     */
    private void processLinks(AEMData aemData, Emitter emitter) {
        for (String link : aemData.getLinks()) {
            if (isFilteredOut(link)) {
                logger.info("Link filtered by path: {}", link);
                continue;
            }
            logger.info("Emitting link: {}", link);
            emitter.emitLink(link, Map.of(
                            "parentPage", aemData.getId(),
                            "type", extractType(link))
            );
        }
    }

    /**
     * A link is kept only if it starts with at least one configured path, so with no paths
     * configured every link is filtered out. With paths [/content/site], /content/site/a.html is
     * kept and /etc/x is dropped.
     */
    private boolean isFilteredOut(String link) {
        return config.getPaths().stream().filter(link::startsWith).findAny().isEmpty();
    }

    /**
     * Takes the text after the last dot, cuts it at the first ? and then at the first #, and
     * lower-cases it. It returns an empty string when there is no dot, or when the result is empty
     * or longer than six characters. For example, /content/a.page.HTML?x=1#top gives HTML?x=1#top,
     * then HTML, then html. Appending ? or # before indexOf means a missing marker cuts nothing.
     * The last dot is searched in the whole path, so /a.html?v=1.2 yields 2.
     */
    private String extractType(String path) {

        return Optional.of(path)
                .filter(f -> f.contains("."))
                .map(f -> f.substring(path.lastIndexOf(".") + 1))
                .map(f -> f.substring(0, (f + "?").indexOf("?")))
                .map(f -> f.substring(0, (f + "#").indexOf("#")))
                .filter(e -> !Strings.isNullOrEmpty(e))
                .filter(e -> e.length() <= 6)
                .map(String::toLowerCase)
                .orElse("");
    }

    /**
     * @param data The AEMData instance containing fetched data.
     * @return Returns true if the stored modified time and ACL digest equal those of the fetched data.
     * False otherwise.
     */
    private boolean isUnmodified(AEMData data, FetchInput fetchInput) {

        String digestNew = data.getAcls().getDigest();

        // An item without a positive update time, or an input without a stored time, always counts
        // as modified.
        if (data.getLastUpdate() <= 0 || !fetchInput.getMetadata().containsKey(MODIFIED_TIME)) {
            return false;
        }

        // The stored values must be a Long and a String, or these casts throw. A stored time of
        // 1700 and digest d1, against a fetched time of 1700 and digest d1, gives true; a fetched
        // time of 1701 gives false.
        Long modifiedDate = (Long) fetchInput.getMetadata().get(MODIFIED_TIME);
        String digest = (String) fetchInput.getMetadata().get(DIGEST);

        // The stored digest may match either the current or the legacy digest of the item, so a
        // checkpoint that holds the legacy form still counts as unmodified.
        return modifiedDate > 0 && modifiedDate.equals(data.getLastUpdate())
                && (digestNew.equals(digest) || data.getAcls().getLegacyDigest().equals(digest));
    }

    private void processType(String type, Emitter emitter) throws AEMServiceException {

        // One parameter map is reused for all paths, and only path changes on each pass. The query
        // selects nodes whose jcr:primaryType equals the type and returns only jcr:path.
        Map<String, String> params = new HashMap<>();

        params.put("p.hits", "full");
        params.put("p.nodedepth", "0");
        params.put("p.properties", "jcr:path");
        params.put("property", "jcr:primaryType");
        params.put("property.value", type);

        for (String path : config.getPaths()) {
            params.put("path", path);
            aemService.query(params, h -> {
                // Excluded paths are only logged. The others become candidates with empty
                // metadata, so unless a path equals a type name they reach the item branch of
                // process.
                if (!config.isExcludedPath(h.getPath())) {
                    HashMap<String, Object> metaData = new HashMap<>();
                    emitter.emitCandidate(h.getPath(), metaData);
                } else {
                    logger.info("Excluded path '{}'", h.getPath());
                }
            });
        }
    }
}
