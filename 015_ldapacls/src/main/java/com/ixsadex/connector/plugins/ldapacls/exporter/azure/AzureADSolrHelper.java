/*
 * Wraps a SolrClient bound to one collection and data source. submitBatch sends documents with a
 * commit deadline and empties the passed collection, deleteUserExistingDocs removes documents by
 * raw Graph id, and commit forces a blocking commit tagged with a message. The delta link used for
 * incremental Graph crawls is saved and read back as a job-state record keyed by data source and
 * record id.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class AzureADSolrHelper {

  public static final String GRAPH_ID_FIELD = "original_ms_graph_id_s";
  public static final String DELTA_LINK_S = "delta_link_s";
  public static final String WHEN_CREATED_S = "when_created_s";

  private final SolrClient solrClient;
  private final String solrCollection;
  private final String datasourceId;

  /**
   * Passed to SolrClient.add as the commit-within time in milliseconds, so added documents become
   * visible within this delay even without an explicit commit.
   */
  private final int commitAfterMs;

  public AzureADSolrHelper(SolrClient solrClient, String solrCollection, int commitAfterMs, String datasourceId) {
    this.solrCollection = solrCollection;
    this.commitAfterMs = commitAfterMs;
    this.solrClient = solrClient;
    this.datasourceId = datasourceId;
  }

  /**
   * An empty batch sends nothing. The collection must be mutable because it is cleared after a
   * successful add; if add throws, the documents stay in it.
   */
  public void submitBatch(Collection<SolrInputDocument> batch) throws IOException, SolrServerException {
    if(!batch.isEmpty()) {
      solrClient.add(solrCollection, batch, commitAfterMs);
      batch.clear();
    }
  }

  /**
   * Matches against GRAPH_ID_FIELD, which holds the Graph id without lower-casing, so the id must
   * be passed in that same form.
   */
  public void deleteUserExistingDocs(String id) throws SolrServerException, IOException {
    // Escape the id so its special characters can't alter the delete query
    SolrUtil.deleteByQuery(solrClient, solrCollection, GRAPH_ID_FIELD + ":" + ClientUtils.escapeQueryChars(id));
  }


  public void commit() throws SolrServerException, IOException {
    UpdateRequest ur = new UpdateRequest();
    // The two true flags wait for the flush and for the new searcher, so the call returns only
    // once the commit is searchable.
    ur.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
    ur.setParam("commitMessage", "AZURE_AD_INDEXER_FINISHED");
    ur.process(solrClient, solrCollection);
  }

  /**
   * The timestamp is local date-time text with no time zone.
   */
  public void saveDeltaLink(String recordId, String link) {
    JobStateUtil.saveJobStateRecord(solrClient, RetryPolicyUtil.RETRY_POLICY, datasourceId, recordId, ImmutableMap.of(
        DELTA_LINK_S, link,
        WHEN_CREATED_S, LocalDateTime.now().toString()
    ));
  }

  /**
   * Returns null when no job-state record exists for this data source and record id.
   */
  public String readDeltaLink(String recordId) {
    Map<String, Object> record = JobStateUtil.getJobStateRecord(solrClient, RetryPolicyUtil.RETRY_POLICY, datasourceId, recordId);
    if (record != null) {
      return (String) record.get(DELTA_LINK_S);
    }
    return null;
  }

}
