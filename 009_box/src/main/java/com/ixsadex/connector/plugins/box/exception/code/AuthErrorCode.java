package com.ixsadex.connector.plugins.box.exception.code;

/**
 * Authentication failures: no usable credentials, or a refused JWT or OAuth token request.
 */
public enum AuthErrorCode implements ErrorCode {
  UNKNOWN,
  JWT_AUTH_ERROR,
  OAUTH_AUTH_ERROR
}
