package com.ixsadex.connector.plugins.box.exception.code;

/**
 * No API connection could be built or authenticated.
 */
public enum ConnectionErrorCode implements ErrorCode {
  NO_CONNECTION
}
