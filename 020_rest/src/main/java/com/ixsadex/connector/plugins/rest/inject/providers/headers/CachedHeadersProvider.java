/*
 * Wraps another headers provider and caches its headers per request host, reloading only when an
 * entry expires or is cleared. A 401 response clears every entry before the response is passed on
 * to the wrapped provider, so the next request recomputes headers.
 */
package com.ixsadex.connector.plugins.rest.inject.providers.headers;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.client.provider.ExceptionsHandler;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/** The CachedHeaderProvider adds the caching layer to the HeadersProvider using Guava Cache. */
@Slf4j
public class CachedHeadersProvider implements AdditionalHeadersProvider {

  private final AdditionalHeadersProvider provider;
  private final Cache<String, Map<String, Object>> cache;

  public CachedHeadersProvider(
      final AdditionalHeadersProvider headersProvider, final int cacheTimeoutInMs) {
    this.provider = headersProvider;
    // Entries expire a fixed time after being written, not after last access, so a timeout of
    // 60000 means headers are reused for at most one minute.
    cache = CacheBuilder.newBuilder().expireAfterWrite(cacheTimeoutInMs, TimeUnit.MILLISECONDS).build();
  }

  @Override
  public final void handleResponse(ResponseInfo responseInfo) {
    if (responseInfo.httpStatus() == 401) {
      // Invalidate the cache.
      cache.invalidateAll();
    }
    provider.handleResponse(responseInfo);
  }

  @Override
  public final Map<String, Object> getHeaders(URI uri, RequestInfo requestInfo) throws ClientException {
    // Headers are keyed by host alone, so requests to different paths, or with different request
    // info, on the same host reuse whatever was computed for the first of them.
    var hostname = uri.getHost();
    try {
      // Use the cache to get the header value.
      return cache.get(
          hostname,
          () -> {
            logger.debug("Getting Headers for uri={}", uri);
            return provider.getHeaders(uri, requestInfo);
          });
    } catch (ExecutionException | UncheckedExecutionException e) {
      logger.error("Error while getting headers", e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
