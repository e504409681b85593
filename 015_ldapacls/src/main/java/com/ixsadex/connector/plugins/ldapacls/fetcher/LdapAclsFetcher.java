/*
 * Runs a directory export (LdapExportMain) on a background thread and tracks it through the
 * connector's fetch loop. start creates a single-thread executor. The first fetch input, which has
 * no id, configures the exporter from the datasource properties, records RUNNING as the async job
 * state in Solr, hands the exporter to the executor and emits a transient status candidate. Each
 * later input with an id reads the job state back through the exporter's Solr client and then
 * finishes, reports a fatal error, or emits another candidate to keep polling. stop interrupts the
 * executor and closes the exporter; the ldapExportMain field links all four methods.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher;

import static com.ixsadex.fusion.connector.retry.RetryPolicyUtil.RETRY_POLICY;
import static com.ixsadex.fusion.connector.state.JobStateUtil.emitAsyncJobStatusCandidate;
import static com.ixsadex.fusion.connector.state.JobStateUtil.getAsyncJobError;
import static com.ixsadex.fusion.connector.state.JobStateUtil.getAsyncJobState;
import static com.ixsadex.fusion.connector.state.JobStateUtil.saveAsyncJobState;

import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapExportMain;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.state.JobStateUtil.State;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAclsFetcher implements ContentFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(LdapAclsFetcher.class);
  /**
   * Key under which this exporter's async job state and error are saved and read, scoped by the
   * datasource id.
   */
  public static final String ASYNC_JOB_ID = "exporter";
  /**
   * Metadata key on the status candidate holding the export start time in epoch milliseconds; only
   * the elapsed-time log reads it.
   */
  public static final String STARTED_ON_EPOCH_MILLI = "started_on_epoch_milli";

  private final LdapAclsConfig config;
  LdapAclsConfig.Properties props;

  private ExecutorService ldapExporterExecutorService;

  /**
   * Set by the first fetch and reused by every status poll and by stop; while it is null, inputs
   * with an id are ignored.
   */
  private LdapExportMain ldapExportMain;

  @Inject
  public LdapAclsFetcher(LdapAclsConfig config) {
    this.config = config;
    this.props = config.properties();
  }

  @Override
  public StartResult start(StartContext context) {
    // A new executor is created on each start; fetch and stop both use it, so they depend on start
    // having run first.
    ldapExporterExecutorService = Executors.newSingleThreadExecutor();
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    // An input without an id starts the export; later inputs poll its status
    FetchInput input = fetchContext.getFetchInput();
    if (!input.hasId()) {
      ldapExportMain = new LdapExportMain();
      ldapExportMain.setLdapAclsConfig(config);
      ldapExportMain.setAdNetbiosDomain(props.adNetbiosDomain());
      ldapExportMain.setNumThreads(10);
      ldapExportMain.setSsl(props.ldaps());
      ldapExportMain.setBase(props.baseDn());
      ldapExportMain.setExportToSolr(true);
      ldapExportMain.setHost(props.ldapHost());
      ldapExportMain.setPort(props.ldapPort());
      ldapExportMain.setUserPrincipal(props.loginUserPrincipal());
      ldapExportMain.setPassword(props.loginPassword());
      // Security collection wins unless blank: with security "acls" and datasource "docs" the
      // export goes to "acls" and sameCoreSameField is false; with a blank security collection it
      // goes to "docs" and the flag is true.
      ldapExportMain.setSolrCollection(StringUtils.defaultIfBlank(props.security().collectionId(), config.collectionId()));
      ldapExportMain.setSameCoreSameField(StringUtils.isBlank(props.security().collectionId())
          || config.collectionId().equals(props.security().collectionId()));

      LOG.info("Solr collection from datasource={}, solr connection from security properties: {}, usingSameCoreSameFieldJoins={}",
          config.collectionId(), props.security().collectionId(), ldapExportMain.isSameCoreSameField());

      ldapExportMain.setUserBase(props.userSearchBaseDn());
      ldapExportMain.setGroupBase(props.groupSearchBaseDn());
      ldapExportMain.setUserFilter(props.userSearchFilter());
      ldapExportMain.setGroupFilter(props.groupSearchFilter());
      ldapExportMain.setDatasourceId(config.id());
      ldapExportMain.setIndexSamaccountname(true);
      ldapExportMain.setIndexUpn(true);
      ldapExportMain.setDoNotUseGlobalCatalog(true);
      ldapExportMain.setAdditionalAttributes(props.additionalAttributes());
      ldapExportMain.setActiveDirectory(true);
      ldapExportMain.setJobId(fetchContext.getJobRunInfo().getId());

      // Azure settings are optional; when the block is absent none of them is set on the exporter.
      if (props.azureProperties() != null) {
        ldapExportMain.setAzureClientId(props.azureProperties().clientId());
        ldapExportMain.setAzureClientSecret(props.azureProperties().clientSecret());
        ldapExportMain.setAzureTenantId(props.azureProperties().tenantId());
        // A null ignoreSSLValidation counts as false.
        ldapExportMain.setAzureIgnoreSsl(Boolean.TRUE.equals(props.azureProperties().ignoreSSLValidation()));
        ldapExportMain.setAzureHttpProxy(props.azureProperties().proxyUrl());
        ldapExportMain.setAzureHttpProxyUsername(props.azureProperties().proxyUsername());
        ldapExportMain.setAzureHttpProxyPassword(props.azureProperties().proxyPassword());
      }

      // Retry settings are copied only when configured; otherwise the exporter's retry fields are
      // left unset here.
      if (config.properties().fetchRetryProperties() != null) {
        ldapExportMain.setRetryAttempts(config.properties().fetchRetryProperties().maxRetries());
        ldapExportMain.setRetryBackoffDelayMs(config.properties().fetchRetryProperties().delayMs());
        ldapExportMain.setRetryBackoffFactor(config.properties().fetchRetryProperties().delayFactor());
        ldapExportMain.setRetryMaxWaitMs(config.properties().fetchRetryProperties().maxDelayTimeMs());
        ldapExportMain.setRetryBackoffMaxDelayMs(config.properties().fetchRetryProperties().maxTimeLimitMs());
      }

      // RUNNING is recorded before the export starts, so the export's own DONE or ERROR always
      // comes after it, and the first status check finds this run's state.
      saveAsyncJobState(ldapExportMain.getSolrClient(), RETRY_POLICY,
          config.id(), ASYNC_JOB_ID, State.RUNNING);
      // The export runs asynchronously, so fetch returns at once; shutdown then lets that one task
      // finish while the executor accepts no new task.
      ldapExporterExecutorService.execute(ldapExportMain);
      ldapExporterExecutorService.shutdown();
      // Transient candidate that comes back to poll the exporter's status
      fetchContext.newCandidate(LocalDateTime.now().toString())
          .metadata(m -> m.setLong(STARTED_ON_EPOCH_MILLI, Instant.now().toEpochMilli())).withTransient(true).emit();
    } else if (ldapExportMain != null) {
      handleStatusCandidate(fetchContext);
    } else {
      // Inputs with an id that arrive before any export started in this instance, such as
      // leftovers of an earlier crawl, are logged and otherwise ignored.
      LOG.info("Seems to be a fetch item from a previous crawl. Ignoring: {}", fetchContext.getFetchInput());
    }

    return fetchContext.newResult();
  }

  /**
   * Polls the state the exporter saved: DONE ends polling by emitting nothing, ERROR emits an
   * error item carrying the stored message under fatal-error, and any other state emits another
   * status candidate so the poll repeats.
   */
  private void handleStatusCandidate(FetchContext fetchContext) {
    State state = getAsyncJobState(ldapExportMain.getSolrClient(), RETRY_POLICY,
        config.id(), ASYNC_JOB_ID);
    if (state == State.DONE) {
      LOG.info("Received 'done' status for the exporter. Job is finished.");
    } else if (state == State.ERROR) {
      LOG.error("Received 'error' status for the exporter. Aborting job.");
      String error = getAsyncJobError(ldapExportMain.getSolrClient(), RETRY_POLICY,
          config.id(), ASYNC_JOB_ID);
      fetchContext.newError(LocalDateTime.now().toString())
          .metadata(m -> m.setString("fatal-error", error)).emit();
    } else {
      // The start time may be missing on a re-emitted candidate, so the elapsed log is skipped
      // then; started at 1000 and checked at 61000, it logs 60000.
      Long startedOn = (Long) fetchContext.getFetchInput().getMetadata().get(STARTED_ON_EPOCH_MILLI);
      if (startedOn != null) {
        LOG.info("Still running. Elapsed millis: {}", Instant.now().toEpochMilli() - startedOn);
      }
      emitAsyncJobStatusCandidate(ldapExportMain.getSolrClient(), config.id(), ldapExportMain.getStats(), fetchContext, true);
    }
  }

  @Override
  public StopResult stop(StopContext context) {
    try {
      // shutdownNow interrupts the export thread if it is still running before the exporter is
      // closed; any failure is only logged, so stop still returns the default result.
      ldapExporterExecutorService.shutdownNow();
      if (ldapExportMain != null) {
        ldapExportMain.close();
      }
    } catch (Exception e) {
      LOG.error("Fetcher stop failure.", e);
    }

    return ContentFetcher.super.stop(context);
  }
}
