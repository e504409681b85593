// Stand-in for the Kaltura Java client library (not served here): what sends the requests.
package com.kaltura.client;

import com.kaltura.client.utils.request.RequestElement;
import com.kaltura.client.utils.response.base.Response;

public interface RequestQueue {

  /** Sends the request and waits for its answer; an API or transport error comes back in {@code error}. */
  Response execute(RequestElement request);

  /** Sends the request without waiting; its answer (or error) goes to the request's completion. Returns an id. */
  String queue(RequestElement request);
}
