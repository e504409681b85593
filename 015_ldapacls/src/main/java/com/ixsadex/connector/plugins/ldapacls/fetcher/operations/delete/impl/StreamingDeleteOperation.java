/*
 * Runs the streaming delete from DeleteStreamProvider with retries. run wraps runQuery in a
 * Failsafe policy, and runQuery asks the provider for a fresh stream on every attempt, drains it
 * to EOF and closes it. After retries run out, IOExceptions surface unchanged and any other cause
 * Failsafe wraps becomes UnexpectedDeleteOperationException.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.impl;

import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.DeleteOperation;
import com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.UnexpectedDeleteOperationException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.ContextualRunnable;

import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingDeleteOperation implements DeleteOperation {
  private static final Logger LOG = LoggerFactory.getLogger(StreamingDeleteOperation.class);

  private final String dsId;
  private final String aclCollection;
  private final DeleteStreamProvider streamProvider;
  private final RetryPolicy retryPolicy;

  @Inject
  public StreamingDeleteOperation(LdapAclsConfig config, DeleteStreamProvider streamProvider)  {
    dsId = config.id();
    aclCollection = config.properties().security().collectionId();
    this.streamProvider = streamProvider;
    // Only IOException triggers a retry: up to 3 retries after the first try, each one second
    // apart.
    retryPolicy = new RetryPolicy()
        .retryOn(IOException.class)
        .withDelay(1, TimeUnit.SECONDS)
        .withMaxRetries(3);
  }

  @Override
  public void run(String jobId) throws IOException {
    LOG.info("running deletion, dsId=[{}], aclCollection=[{}], jobId=[{}]", dsId, aclCollection, jobId);

    try {
      Failsafe.with(retryPolicy).run((ContextualRunnable) ctx -> {
        LOG.info("delete attempt {}", ctx.getExecutions());
        runQuery(jobId);
      });
    } catch (FailsafeException e) {
      // Failsafe wraps the final failure, so an IOException is unwrapped to keep the declared
      // checked type for callers.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      } else {
        throw new UnexpectedDeleteOperationException("Unexpected error while running delete request", e);
      }
    }
  }

  public void runQuery(String jobId) throws IOException {
    // Each attempt gets a new stream, so a retry re-runs the whole search, which matches only
    // documents still present.
    TupleStream stream = streamProvider.get(jobId);
    Instant startTime = Instant.now();
    try {
      stream.open();

      Tuple t = stream.read();
      // The delete stream does its work as it is read, so reading until the EOF tuple is what
      // drives every batch; each returned tuple is logged.
      while (!t.EOF) {
        LOG.info("response: {}", t.getFields());
        t = stream.read();
      }
    } finally {
      stream.close();
    }

    LOG.info("streaming delete done, took {}ms", Duration.between(startTime, Instant.now()).toMillis());
  }
}
