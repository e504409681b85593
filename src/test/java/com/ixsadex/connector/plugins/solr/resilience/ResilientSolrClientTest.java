/*
 * Checks the retry rule of ResilientSolrClient with a SolrClient that fails on plan instead of a
 * server. PlannedClient takes one planned exception per request and answers an empty result once
 * the plan is spent, counting requests so the test can see how many attempts the wrapper made.
 */
package com.ixsadex.connector.plugins.solr.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.NamedList;
import org.junit.jupiter.api.Test;

/** The query retry: failures with an I/O cause are retried, others are not. */
class ResilientSolrClientTest {

  /** A client that answers each request with the next planned failure, then with an empty result. */
  static class PlannedClient extends SolrClient {
    /**
     * Consumed in order; once empty, poll returns null and the request falls through to the empty
     * response.
     */
    final Deque<Exception> failures;
    int requests;

    PlannedClient(Exception... failures) {
      this.failures = new ArrayDeque<>(List.of(failures));
    }

    @Override
    public NamedList<Object> request(SolrRequest<?> request, String collection)
        throws SolrServerException, IOException {
      requests++;
      Exception failure = failures.poll();
      // Only SolrServerException and runtime exceptions are rethrown; any other planned Exception
      // is dropped and that request succeeds.
      if (failure instanceof SolrServerException e) {
        throw e;
      } else if (failure instanceof RuntimeException e) {
        throw e;
      }
      NamedList<Object> response = new NamedList<>();
      response.add("response", new SolrDocumentList());
      return response;
    }

    @Override
    public void close() {
    }
  }

  static ResilientSolrClient resilient(SolrClient client) {
    return new ResilientSolrClient(client, new ResilienceExecutor(new SolrResilienceFactory()));
  }

  @Test
  void retriesTransportFailuresAndNotClientErrors() throws Exception {
    // Two failures caused by ConnectException, then success: three requests in all and an empty
    // result with 0 found.
    PlannedClient refused = new PlannedClient(
        new SolrServerException("refused", new ConnectException("refused")),
        new SolrServerException("refused", new ConnectException("refused")));
    assertEquals(0, resilient(refused).query("books", new SolrQuery("*:*")).getResults().getNumFound());
    assertEquals(3, refused.requests);

    // A cause that is not an I/O error is rethrown after the single request, with no retry.
    PlannedClient unparsable = new PlannedClient(new SolrServerException("bad answer", new IllegalStateException()));
    assertThrows(SolrServerException.class, () -> resilient(unparsable).query("books", new SolrQuery("*:*")));
    assertEquals(1, unparsable.requests);
  }
}
