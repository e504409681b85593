package com.ixsadex.connector.plugins.box.exception.code;

/**
 * A request was sent and failed, or what it asked for was not found.
 */
public enum RequestErrorCode implements ErrorCode {
  SEND_ERROR,
  NOT_FOUND
}
