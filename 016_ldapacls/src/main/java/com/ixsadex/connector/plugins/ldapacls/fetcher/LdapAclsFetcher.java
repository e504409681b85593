package com.ixsadex.connector.plugins.ldapacls.fetcher;

import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.exporter.ActiveDirectoryIndexer;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureActiveDirectorySolrIndexer;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAclsFetcher implements ContentFetcher {

    private static final Logger LOG = LoggerFactory.getLogger(LdapAclsFetcher.class);

    public static final String JOB_ID_FIELD = "_lw_job_id_s";
    // Set on every Azure user and group doc (AzureADDocumentCreator), on no Active Directory doc.
    public static final String AZURE_OBJECT_FIELD = "azure_object_b";

    public static final String ACTIVE_DIRECTORY_CRAWL = "ActiveDirectoryFullCrawl";
    public static final String AZURE_ACTIVE_DIRECTORY_CRAWL = "AzureActiveDirectoryFullCrawl";
    public static final String USER_DELTA_LINK = "userDeltaLink"; // read from input metadata

    private final LdapAclsConfig config;
    private final ActiveDirectoryIndexer activeDirectoryIndexer;
    private final AzureActiveDirectorySolrIndexer azureActiveDirectoryIndexer;
    private final IndexingInactivityTimeoutPrevention timeoutPrevention;

    @Inject
    public LdapAclsFetcher(final LdapAclsConfig config,
                           final ActiveDirectoryIndexer activeDirectoryIndexer,
                           final AzureActiveDirectorySolrIndexer azureActiveDirectoryIndexer,
                           final IndexingInactivityTimeoutPrevention timeoutPrevention) {
        this.config = config;
        this.activeDirectoryIndexer = activeDirectoryIndexer;
        this.azureActiveDirectoryIndexer = azureActiveDirectoryIndexer;
        this.timeoutPrevention = timeoutPrevention;
    }

    @Override
    public StartResult start(StartContext context) {
        return ContentFetcher.super.start(context);
    }

    // An input without id emits one full-crawl candidate per configured directory;
    // each candidate is then crawled when it comes back as input.
    @Override
    public FetchResult fetch(FetchContext fetchContext) {
        FetchInput input = fetchContext.getFetchInput();
        LOG.info("Processing input: {}", input.getId());
        // The seed input only starts the keep-alive and emits candidates for the sources that are
        // configured; with neither set, nothing is crawled. It has no id, so the checks below
        // never match it.
        if(!input.hasId()) {
            timeoutPrevention.run(fetchContext, config.coreProperties().fetchSettings().indexingInactivityTimeout());
            if (StringUtils.isNotBlank(config.properties().loginUserPrincipal())) {
                fetchContext.newCandidate(ACTIVE_DIRECTORY_CRAWL).emit();
            }
            if (StringUtils.isNotBlank(config.properties().azureProperties().tenantId())) {
                fetchContext.newCandidate(AZURE_ACTIVE_DIRECTORY_CRAWL).emit();
            }
        }
        // On failure the error is emitted and the method returns before removePreviousRunDocs, so
        // docs from earlier runs survive a failed crawl. The finally block still emits the
        // checkpoint on both paths.
        if (ACTIVE_DIRECTORY_CRAWL.equals(input.getId())) {
            try {
                activeDirectoryIndexer.index(fetchContext);
            } catch (Exception e) {
                LOG.error("Failed to index Active Directory acl", e);
                fetchContext.newError(ACTIVE_DIRECTORY_CRAWL, e.getMessage()).emit();
                return fetchContext.newResult();
            } finally {
                fetchContext.newCheckpoint(ACTIVE_DIRECTORY_CRAWL).emit();
            }
            LOG.info("Finished Active Directory crawl");
            removePreviousRunDocs(fetchContext, "-" + AZURE_OBJECT_FIELD);
        }

        if (AZURE_ACTIVE_DIRECTORY_CRAWL.equals(input.getId())) {
            try {
                // The delta link is only logged; index always requests the full-crawl URLs.
                LOG.info("Using delta link for Users: {}", input.getMetadata().get(USER_DELTA_LINK));
                azureActiveDirectoryIndexer.index(fetchContext);
            } catch (Exception ex) {
                LOG.error("Failed to index Azure Active Directory acl", ex);
                fetchContext.newError(AZURE_ACTIVE_DIRECTORY_CRAWL, ex.getMessage()).emit();
                return fetchContext.newResult();
            } finally {
                LOG.info("Finished input Azure Active Directory crawl");
                fetchContext.newCheckpoint(AZURE_ACTIVE_DIRECTORY_CRAWL).emit();
            }
            // Reached only when the Azure crawl succeeded.
            removePreviousRunDocs(fetchContext, AZURE_OBJECT_FIELD);
        }
        return fetchContext.newResult();
    }

    /**
     * The negated query matches docs whose job id field holds another value or is missing, so docs
     * emitted earlier in the same job are kept. The source clause (the Azure field, negated for
     * Active Directory) keeps the delete to the source whose crawl succeeded, so a failed crawl of
     * the other source in the same job leaves that source's docs in place.
     */
    public void removePreviousRunDocs(FetchContext fetchContext, String sourceClause) {
        // Deletes every document of that source not tagged with the current job id.
        fetchContext.newDelete(UUID.randomUUID().toString()).withQuery(Map.of("-" + JOB_ID_FIELD,
                fetchContext.getJobRunInfo().getId(), sourceClause, true), true).emit();
    }

    @Override
    public StopResult stop(StopContext context) {
        // The keep-alive is only started by a seed input; a crawl resumed from checkpoints has none.
        timeoutPrevention.stop();
        return ContentFetcher.super.stop(context);
    }

}
