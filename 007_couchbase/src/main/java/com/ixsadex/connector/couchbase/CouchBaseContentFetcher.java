package com.ixsadex.connector.couchbase;

import com.couchbase.client.core.error.CouchbaseException;
import com.ixsadex.connector.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads a bucket: the fetch with no id lists the bucket's documents through the configured view and
 * emits a candidate per document id; a fetch of an id emits the document with its JSON fields, or a
 * delete when the bucket no longer holds it.
 */
@Slf4j
public class CouchBaseContentFetcher implements ContentFetcher {

  private final CouchBaseConfig config;
  private final CouchBaseClient client;

  @Inject
  public CouchBaseContentFetcher(CouchBaseConfig config, CouchBaseClient client) {
    this.config = config;
    this.client = client;
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    FetchInput input = ctx.getFetchInput();
    CouchBaseConfig.Properties properties = config.properties();
    try {
      if (!input.hasId()) {
        for (String id : client.listDocumentIds(properties.bucket(), properties.designDocument(), properties.view())) {
          ctx.newCandidate(id).emit();
        }
      } else {
        Optional<Map<String, Object>> document = client.getDocument(properties.bucket(), input.getId());
        if (document.isPresent()) {
          ctx.newDocument(input.getId()).withFields(document.get()).emit();
        } else {
          ctx.newDelete(input.getId()).emit();
        }
      }
    } catch (CouchbaseException e) {
      log.error("Failed to read {} from bucket {}", input.hasId() ? input.getId() : "the view", properties.bucket(), e);
      ctx.newError(input.getId(), e.getMessage()).emit();
    }
    return ctx.newResult();
  }

  @Override
  public StopResult stop(StopContext ctx) {
    client.close();
    return ctx.newResult();
  }
}
