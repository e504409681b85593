package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * Error codes for authentication and client creation failures.
 */
public enum AuthErrorCode implements ErrorCode {
  UNKNOWN,
  INVALID_CREDENTIALS,
  INVALID_REGION,
  CREDENTIALS_PROVIDER_ERROR,
  CLIENT_INITIALIZATION_FAILED,
  PROXY_CONFIGURATION_ERROR
}
