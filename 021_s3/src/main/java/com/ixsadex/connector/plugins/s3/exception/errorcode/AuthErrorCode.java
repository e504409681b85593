package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * Error codes for authentication failures. UNKNOWN is the only value.
 */
public enum AuthErrorCode implements ErrorCode {
  UNKNOWN
}
