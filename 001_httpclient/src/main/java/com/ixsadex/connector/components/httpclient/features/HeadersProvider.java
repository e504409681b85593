package com.ixsadex.connector.components.httpclient.features;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * An interface providing methods to add per request headers.
 * Use it to add and update headers like `Authentication`, `x-request-id` and so on.
 */
public interface HeadersProvider {
  /**
   * Method used by extension to query a set of custom headers before sending request to RestApi
   *
   * @param requestUrl  an url part of about-to-be-sent request
   * @param requestInfo request specific information provided by extension and used by HeadersProvider internally.
   * @return Map of headers which will be added to request
   */
  Map<String, Object> getHeaders(URI requestUrl, RequestInfo requestInfo);

  // Called with the response of a request; does nothing by default.
  default void handleResponse(ResponseInfo responseInfo) {
  }

  /**
   * Object passed to HeadersProvider#getHeaders.
   * Provide user a way to transfer information via request (e.g. request-id) between HeadersProvider#getHeaders() and HeadersProvider#handleResponse()
   */
  interface RequestInfo {
    /**
     * Empty by default; entries here are meant to reach handleResponse through
     * ResponseInfo#requestProperties.
     */
    default Map<String, Object> properties() {
      return Collections.emptyMap();
    }
  }

  /**
   * An object passed to HeadersProvider#handleResponse().
   * Allows HeadersProvider to track response.
   * E.g. request-id (and other request specific properties) which has been generated in HeadersProvider#getHeaders()
   */
  interface ResponseInfo {
    URI uri();

    /**
     * Status of the finished request, for providers that react to it, e.g. by refreshing auth
     * headers.
     */
    int httpStatus();

    /**
     * Empty by default, so a provider sees request properties only if the implementation supplies
     * them.
     */
    default Map<String, Object> requestProperties() {
      return Collections.emptyMap();
    }
  }
}
