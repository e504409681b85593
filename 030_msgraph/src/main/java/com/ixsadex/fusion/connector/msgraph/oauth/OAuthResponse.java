/*
 * Holds one token request's outcome, a model or an exception; isCorrect holds only with no
 * exception and a non-null model, so a null model still reads as failure.
 */
package com.ixsadex.fusion.connector.msgraph.oauth;

/**
 * Either the token got, or the exception that stopped getting it.
 */
public class OAuthResponse {

  private final OAuthModel oAuthModel;
  private final Exception exception;

  public OAuthResponse(OAuthModel oAuthModel) {
    this.oAuthModel = oAuthModel;
    this.exception = null;
  }

  public OAuthResponse(Exception exception) {
    this.oAuthModel = null;
    this.exception = exception;
  }

  public boolean isCorrect() {
    return exception == null && oAuthModel != null;
  }

  public OAuthModel getOAuthModel() {
    return oAuthModel;
  }

  public Exception getException() {
    return exception;
  }
}
