/*
 * Deletes every document of one datasource that does not carry the current batch id, optionally
 * only for given types, paging through matching ids with a Solr cursor and deleting each page as
 * it arrives. Small helpers set lowercased field values on input documents and tag documents with
 * a job id.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrIndexerUtil {

  private static final Logger logger = LoggerFactory.getLogger(SolrIndexerUtil.class);

  // a field we add to all docs during export
  public static final String JOB_ID_FIELD = "_lw_job_id_s";

  /**
   * Builds a query like _lw_data_source_s:"ds" AND -_lw_batch_id_s:"b2" AND (type_s:X OR
   * type_s:Y), where X and Y are the types' labels; with null or empty types the type clause is
   * left out. Solr or IO errors are logged and swallowed, so pages not yet reached stay undeleted.
   */
  public static void deleteRecordsFromPreviousExport(SolrClient solrClient,
                                                     String solrCollection,
                                                     String datasourceId,
                                                     String currentBatchId,
                                                     List<LdapTypeEnum> types,
                                                     int aclCommitAfter) {
    StringBuilder deleteQuery =
        new StringBuilder()
            .append("_lw_data_source_s:\"")
            .append(datasourceId)
            .append("\" AND -_lw_batch_id_s:\"")
            .append(currentBatchId)
            .append("\"");

    // constrain this query to certain types if provided
    if (types != null && !types.isEmpty()) {
      deleteQuery.append(" AND (");
      for (int i = 0; i < types.size(); i++) {
        if (i > 0) {
          deleteQuery.append(" OR ");
        }
        deleteQuery
            .append("type_s:")
            .append(types.get(i).label);
      }
      deleteQuery.append(")");
    }

    SolrQuery query = new SolrQuery();
    query.set("q", deleteQuery.toString());
    // Cursor paging needs a fixed total order, which the id sort gives; only ids are fetched, 5000
    // per page.
    query.setRows(5000);
    query.setFields("id");
    query.set("cache", false);
    query.setSort(SolrQuery.SortClause.asc("id"));

    String cursorMark = "*";
    int ct = 0;
    boolean done = false;
    try {
      while (!done) {
        query.set("cursorMark", cursorMark);
        QueryResponse qr = solrClient.query(solrCollection, query);
        String nextCursorMark = qr.getNextCursorMark();

        List<String> ids =
            qr
                .getResults()
                .stream()
                .map(sd -> (String) sd.getFieldValue("id"))
                .collect(Collectors.toList());

        // A running count of ids seen, used only in the progress log.
        ct += ids.size();
        logger.info(
            "Running deleteRecordsFromPreviousExport query {} on {} out of {}", deleteQuery, ct, qr.getResults().getNumFound());

        if (!ids.isEmpty()) {
          // aclCommitAfter is passed as the commit-within time, so Solr commits these deletes
          // itself.
          solrClient.deleteById(solrCollection, ids, aclCommitAfter);
        }

        // Solr returns the same cursor mark once no results remain, which ends the loop; ids
        // already deleted do not shift later pages, because the cursor follows sort values.
        if (cursorMark.equals(nextCursorMark)) {
          done = true;
        }
        cursorMark = nextCursorMark;
      }
    } catch (SolrServerException | IOException e) {
      logger.error("Couldn't delete from solr", e);
    }
  }

  public static void setField(SolrInputDocument doc, String fieldName, String fieldValue) {
    // A null value stays null, since lowerCase passes null through.
    doc.setField(fieldName, StringUtils.lowerCase(fieldValue));
  }

  public static void setField(
      SolrInputDocument doc, String fieldName, Collection<String> fieldValue) {
    List<String> tmp = Lists.newArrayList();
    // A null collection throws NullPointerException; null elements are kept as null entries.
    fieldValue.forEach(nextVal -> tmp.add(StringUtils.lowerCase(nextVal)));
    doc.setField(fieldName, tmp);
  }

  public static void setJobField(SolrInputDocument doc, String jobId) {
    // Unlike setField, the job id is stored unchanged, not lowercased.
    doc.setField(JOB_ID_FIELD, jobId);
  }
}
