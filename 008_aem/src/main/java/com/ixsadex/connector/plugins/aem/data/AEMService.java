/*
 * Sends every request to AEM through AEMClient. Queries go to the URL from getQbURL, with paging
 * parameters, and their JSON body is parsed into AEMResponse. File bodies are fetched from a raw
 * URL or from the jcr:data download path. Each call is wrapped in a Failsafe retry policy, and
 * closeRetried closes each response that is dropped before a retry. The paged query walks the
 * result pages in order, with a pause between requests.
 */
package com.ixsadex.connector.plugins.aem.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.client.AEMClient;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;
import com.ixsadex.connector.plugins.aem.exceptions.FetchThreadStopException;
import com.ixsadex.connector.plugins.aem.response.AEMResponse;
import com.ixsadex.connector.plugins.aem.response.AEMResponse.Hit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
AEMService
   Handles AEM backend communication
 */
public class AEMService {

  private final Logger logger = LoggerFactory.getLogger(AEMService.class);
  public static final String JCR_DATA_DL_PATH = "/crx/de/download.jsp?path=%s/jcr:data";
  private final ObjectMapper objectMapper = new ObjectMapper();

  private final AEMClient client;

  private final ConfigWrapper configWrapper;

  private final int pageSize;
  private final RetryPolicy fileRetry;
  private final RetryPolicy dataRetry;

  @Inject
  public AEMService(ConfigWrapper configWrapper, AEMClient client) {
    this.client = client;
    this.configWrapper = configWrapper;
    this.pageSize = configWrapper.getPageSize();

    // Used for raw file downloads. Retries on I/O errors and on any status other than 200, 404 and
    // 403, so those three reach createStream, which treats 403 and 404 as "no file".
    fileRetry = new RetryPolicy()
            .withMaxRetries(configWrapper.getMaxRetries())
            .withDelay(configWrapper.getRetryDelay(), TimeUnit.MILLISECONDS)
            .retryOn(IOException.class)
            .retryOn(SocketTimeoutException.class)
            .retryIf((CloseableHttpResponse result) -> result != null &&
                    !List.of(200, 404, 403).contains(result.getStatusLine().getStatusCode()));

    // Used for queries and jcr:data downloads. Retries on every status other than 200.
    dataRetry = new RetryPolicy()
            .withMaxRetries(configWrapper.getMaxRetries())
            .withDelay(configWrapper.getRetryDelay(), TimeUnit.MILLISECONDS)
            .retryOn(IOException.class)
            .retryOn(SocketTimeoutException.class)
            .retryIf((CloseableHttpResponse result) -> result != null &&
                    result.getStatusLine().getStatusCode() != 200);
  }

  /**
   * Adds p.offset and p.limit to the caller's parameters. With offset 200 and limit 100, the query
   * asks for hits 200 through 299.
   */
  public AEMResponse query(Map<String, String> params, Integer offset, Integer limit) throws AEMServiceException {
    List<NameValuePair> paramList = (params.entrySet().stream().map(entry -> new BasicNameValuePair(entry.getKey(),
        entry.getValue())).collect(Collectors.toList()));
    paramList.add(new BasicNameValuePair("p.offset", offset.toString()));
    paramList.add(new BasicNameValuePair("p.limit", limit.toString()));

    URI uri;
    try {
      uri = new URIBuilder(this.configWrapper.getQbURL()).setParameters(paramList).build();
    } catch (URISyntaxException e) {
      throw new AEMServiceException("Unable to query data: URISyntaxException", e);
    }
    // The try-with-resources closes the final response after its body is parsed. Any failure,
    // including exhausted retries or bad JSON, is wrapped in AEMServiceException.
    try (CloseableHttpResponse response = Failsafe.with(dataRetry).onRetry((result, failure) ->
            closeRetried(result, uri)).get(() -> client.execute(uri))) {
      return objectMapper.readValue(EntityUtils.toByteArray(response.getEntity()), AEMResponse.class);
    } catch (Exception e) {
      throw new AEMServiceException("Unable to query data", e);
    }
  }

  public Optional<Hit> queryExactPath(String path) throws AEMServiceException {
    // Asks for at most one full hit at exactly this path, with children down to the configured
    // node depth.
    Map<String, String> params = Map.of("path", path, "path.exact", "true", "p.hits", "full", "p.nodedepth", Integer.toString
    (configWrapper.getNodeDepth()));
    AEMResponse result = query(params, 0, 1);
    if (result != null &&  result.getHits() != null && !result.getHits().isEmpty()) {
      return Optional.of(result.getHits().get(0));
    } else {
      return Optional.empty();
    }
  }

  public List<Hit> queryPath(String path) throws AEMServiceException {
    Map<String, String> params = Map.of("path", path, "p.hits", "full", "p.nodedepth", Integer.toString(configWrapper.getNodeDepth()));
    List<Hit> hits = new ArrayList<>();
    query(params, hits::add);

    return hits;
  }

  /**
   * Fetches page after page of pageSize hits and hands each hit to the consumer in order. With
   * pageSize 100 the offsets are 0, 100, 200, and so on while the response reports more data. Each
   * follow-up request waits getThreadWait milliseconds first.
   */
  public void query(Map<String, String> params, Consumer<Hit> consumer) throws AEMServiceException {
    int offset = 0;
    AEMResponse result = query(params, 0, pageSize);
    // Only the first page is guarded by a result count; later pages hand their hits on directly.
    if (result.getResults() > 0) {
      result.getHits().forEach(consumer);
    }

    while (result.hasData()) {
      try {
        Thread.sleep(configWrapper.getThreadWait());
      } catch (InterruptedException e) {
        // Restores the interrupt flag before stopping the fetch with FetchThreadStopException.
        Thread.currentThread().interrupt();
        throw new FetchThreadStopException("Fetch thread interrupted.", e);
      }
      offset += pageSize;
      result = query(params, offset, pageSize);
      result.getHits().forEach(consumer);
    }
  }

  public AEMResponse queryForAcl(String path) throws AEMServiceException {
    // The same exact single-hit query as queryExactPath, but with a fixed node depth of 2 so the
    // ACE children of the policy node come back.
    return query(Map.of("path", path,
        "path.exact", "true",
        "p.hits", "full",
        "p.nodedepth", "2"
      ), 0, 1);
  }

  /**
   * Returns null on 403, 404 or an empty body. The caller owns the returned stream, because the
   * response behind it is not closed here.
   */
  public InputStream fetchRaw(String url) throws AEMServiceException {
    try {
      URI uri = createUri(url);

      CloseableHttpResponse response = Failsafe.with(fileRetry).onRetry((result, failure) ->
              closeRetried(result, uri)).get(() -> client.execute(uri));

      return createStream(response, "url: " + url);
    } catch (Exception e) {
      throw new AEMServiceException("Could not fetch jcr data.", e);
    }
  }

  /**
   * Gives null on 403 or 404 and throws on any other status but 200. Then reads one byte to tell an
   * empty body from a non-empty one, then pushes it back. The returned stream ends after the
   * configured maximum number of bytes.
   */
  private InputStream createStream(CloseableHttpResponse response, String requested) throws IOException {
    int sc = response.getStatusLine().getStatusCode();
    if (List.of(403, 404).contains(sc)) {
      logger.warn("Requested {} returned response code: {}", requested, sc);
      EntityUtils.consumeQuietly(response.getEntity());
      return null;
    }
    if (sc != 200) {
      response.close();
      throw new IOException("Requested " + requested + " returned response code: " + sc);
    }
    //peek into the stream to see if there is something in there
    PushbackInputStream is = new PushbackInputStream(response.getEntity().getContent(), 1);
    int hasData = is.read();
    if (hasData == -1) {
      EntityUtils.consumeQuietly(response.getEntity());
      return null;
    } else {
      is.unread(hasData);
    }

    return new BoundedInputStream(is, configWrapper.getMaxSizeBytes());
  }

  public InputStream fetchJcrData(String path) throws AEMServiceException {
    try {
      // The path is placed into JCR_DATA_DL_PATH, so "/content/dam/a.pdf" becomes
      // "/crx/de/download.jsp?path=/content/dam/a.pdf/jcr:data".
      URI uri = createUri(String.format(JCR_DATA_DL_PATH, path));
      CloseableHttpResponse response = Failsafe.with(dataRetry).onRetry((result, failure) ->
              closeRetried(result, uri)).get(() -> client.execute(uri));
      return createStream(response, "path: " + path);
    } catch (Exception e) {
      throw new AEMServiceException("Could not fetch jcr data.", e);
    }
  }

  /**
   * Runs before each retry. Closing the rejected response frees it, because only the final
   * response is returned or closed by the caller.
   */
  private void closeRetried(Object result, URI uri) throws IOException {
    if (result instanceof CloseableHttpResponse) {
      ((CloseableHttpResponse) result).close();
    }
    logger.warn("Retrying failed request: {}", uri);
  }

  private static URI createUri(String path) throws URISyntaxException {
    // Spaces are encoded first because URIBuilder rejects a raw space in its input with
    // URISyntaxException.
    return new URIBuilder(path.replace(" ", "%20")).build();
  }
}
