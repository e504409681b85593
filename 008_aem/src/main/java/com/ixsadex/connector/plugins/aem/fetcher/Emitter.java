/*
 * Turns processor results into framework messages on one FetchContext, and each method builds and
 * emits a single message at once. Content, skips, deletes, errors, candidates and checkpoints map
 * directly onto the context's builders. The two candidate methods differ only in where the map
 * goes: metadata, which steers later routing, or fields. ACL nodes are tagged with the job run id
 * and the document type, and emitDeleteOldAcl queries on those same two fields, so the two methods
 * must be kept in step.
 */
package com.ixsadex.connector.plugins.aem.fetcher;

import com.ixsadex.connector.plugins.aem.data.AEMData;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.GraphAccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Wrapper class used to call Emitter methods.
 */
public class Emitter {

    /**
     * Shared by emitAcl and emitDeleteOldAcl; if it changed in only one of them, old ACL documents
     * would no longer be matched.
     */
    private static final String JOB_RUN_FIELD = "_lw_job_run_id_s";

    public static final String DOC_TYPE = "_lw_document_type_s";
    public static final String DOC_TYPE_ACL = "aclDocument";

    private final ContentFetcher.FetchContext context;

    public Emitter(ContentFetcher.FetchContext context) {
        this.context = context;
    }

    /**
     * The item's fields are merged first and the fetch input's fields second; the allow and deny
     * ACL lists come from the item's ACL data.
     */
    public void emitData(AEMData data, InputStream is) throws ContentEmitException, AEMServiceException {
        context.newContent(data.getId(), is)
                .fields(m -> {
                    m.merge(data.getFields());
                    m.merge(context.getFetchInput().getFields());
                })
                .withACLs(data.getAcls().getAllow().toArray(String[]::new))
                .withDenyACLs(data.getAcls().getDeny().toArray(String[]::new))
                .emit();
    }

    public void emitError(String id, String msg) {
        context.newError(id, msg).emit();
    }

    /**
     * The message becomes the skip's single condition; emitDelete does the same for deletes.
     */
    public void emitSkip(String id, String msg) {
        context.newSkip(id).withConditions(Set.of(msg)).emit();
    }

    public void emitDelete(String id, String msg) {
        context.newDelete(id).withConditions(Set.of(msg)).emit();
    }

    /**
     * The map goes into metadata, which process later reads to pick a branch; emitLink puts its
     * map into fields instead.
     */
    public void emitCandidate(String id, Map<String, Object> metadata) {
        context.newCandidate(id)
                .metadata(m -> m.merge(metadata))
                .emit();
    }

    public void emitLink(String id, Map<String, Object> fields) {
        context.newCandidate(id)
                .fields(m -> m.merge(fields))
                .emit();
    }

    /**
     * AEMProcessor stores MODIFIED_TIME, DIGEST or INITIAL here and reads the same keys from input
     * metadata.
     */
    public void emitCheckpoint(String id, Map<String, Object> metadata) {
        context.newCheckpoint(id)
                .metadata(m -> m.merge(metadata))
                .emit();
    }

    /**
     * Each principal becomes a graph node that lists itself as outbound and its member names as
     * inbound. It is tagged so that emitDeleteOldAcl can tell this run's ACL documents from older
     * ones.
     */
    public void emitAcl(String groupName, List<String> members) {
        context.newGraphAccessControl(groupName)
                .fields(m -> m.merge(Map.of(
                        JOB_RUN_FIELD, context.getJobRunInfo().getId(),
                        DOC_TYPE, DOC_TYPE_ACL
                )))
                .addToOutbound(groupName)
                .addAllInbound(members)
                .emit();
    }

    // Deletes ACL documents that were not written by the current job run.
    public void emitDeleteOldAcl() {
        // The random id only gives the delete a unique name; the query chooses the documents to
        // remove.
        context.newDelete(UUID.randomUUID().toString())
                .withQuery(
                        Map.of("-" + JOB_RUN_FIELD, context.getJobRunInfo().getId(),
                                DOC_TYPE, DOC_TYPE_ACL
                        ), true)
                .emit();
    }
}
