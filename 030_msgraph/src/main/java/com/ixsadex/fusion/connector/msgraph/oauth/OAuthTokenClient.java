package com.ixsadex.fusion.connector.msgraph.oauth;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Posts the given form parameters to a token endpoint and returns the token it answers.
 */
public interface OAuthTokenClient {

  OAuthModel getAccessToken(String url, Map<String, String> formParams)
      throws InterruptedException, ExecutionException, TimeoutException;

  void stop();
}
