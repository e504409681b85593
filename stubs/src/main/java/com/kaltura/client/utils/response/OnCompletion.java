// Stand-in for the Kaltura Java client library (not served here): the callback of a queued request.
package com.kaltura.client.utils.response;

public interface OnCompletion<T> {
  void onComplete(T response);
}
