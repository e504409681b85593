package com.ixsadex.fusion.connector.msgraph.oauth;

/**
 * Gets an access token; failures come back inside the response, not thrown.
 */
public interface OAuthProvider {

  OAuthResponse get();
}
