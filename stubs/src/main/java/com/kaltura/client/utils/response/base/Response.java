// Stand-in for the Kaltura Java client library (not served here): the answer to a request, its result or its error.
package com.kaltura.client.utils.response.base;

import com.kaltura.client.types.APIException;

public class Response<T> {

  public final T results;
  public final APIException error;

  public Response(T results, APIException error) {
    this.results = results;
    this.error = error;
  }
}
