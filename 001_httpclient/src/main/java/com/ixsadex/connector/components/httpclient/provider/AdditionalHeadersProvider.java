package com.ixsadex.connector.components.httpclient.provider;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Adds per request headers (e.g. `Authorization`) and may react to each response.
 */
public interface AdditionalHeadersProvider {

  /**
   * Headers added to the request about to be sent to the given URI; none by default.
   */
  default Map<String, Object> getHeaders(URI uri, RequestInfo requestInfo) throws ClientException {
    return Collections.emptyMap();
  }

  /**
   * Called with every executed request's outcome; does nothing by default.
   */
  default void handleResponse(ResponseInfo responseInfo) {
  }

  interface RequestInfo {
    default Map<String, Object> properties() {
      return Collections.emptyMap();
    }
  }

  interface ResponseInfo {
    URI uri();

    int httpStatus();

    default Map<String, Object> requestProperties() {
      return Collections.emptyMap();
    }
  }
}
