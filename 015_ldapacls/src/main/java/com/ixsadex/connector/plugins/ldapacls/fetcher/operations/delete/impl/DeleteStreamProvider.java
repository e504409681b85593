/*
 * Builds Solr streaming delete expressions against the security collection named in the datasource
 * configuration. The constructor registers the search and delete functions and maps that
 * collection to the ZooKeeper host; get then wraps a parsed expression for one job id in a new
 * DeleteStream that the caller must open, read and close.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.impl;

import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.solr.client.solrj.io.stream.CloudSolrStream;
import org.apache.solr.client.solrj.io.stream.DeleteStream;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.apache.solr.client.solrj.io.stream.expr.StreamExpression;
import org.apache.solr.client.solrj.io.stream.expr.StreamExpressionParser;
import org.apache.solr.client.solrj.io.stream.expr.StreamFactory;

public class DeleteStreamProvider {
  private final String dsId;
  private final String aclCollection;
  private final StreamFactory factory;

  @Inject
  public DeleteStreamProvider(LdapAclsConfig config) {
    dsId = config.id();
    aclCollection = config.properties().security().collectionId();

    // The collection's ZooKeeper host and the two function names must be registered so the parsed
    // search and delete can resolve.
    factory = new StreamFactory()
        .withCollectionZkHost(config.properties().security().collectionId(), ZkUtil.getZkHostsString())
        .withFunctionName("search", CloudSolrStream.class)
        .withFunctionName("delete", DeleteStream.class);
  }

  public TupleStream get(String jobId) throws IOException {
    StreamContext streamContext = new StreamContext();
    DeleteStream stream = new DeleteStream(buildQuery(jobId), factory);
    stream.setStreamContext(streamContext);
    return stream;
  }

  /**
   * Selects this datasource's documents that carry a job id other than the given one and deletes
   * them in batches of 500; with dsId "ds1" and jobId "j2", a document tagged "j1" is deleted, one
   * tagged "j2" stays, and one with no job id stays because _lw_job_id_s:* must match.
   */
  private StreamExpression buildQuery(String jobId) {
    return StreamExpressionParser.parse(
        String.format("delete(%s, batchSize=500, search(%s, q=\"_lw_data_source_s:%s AND (_lw_job_id_s:* -_lw_job_id_s:%s)\", fl=\"id\", qt=\"/export\", sort=\"id asc\"))",
            aclCollection, aclCollection, dsId, jobId));
  }
}
