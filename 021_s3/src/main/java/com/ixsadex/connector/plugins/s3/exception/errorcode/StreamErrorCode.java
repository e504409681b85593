package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * Error codes for reading, closing and aborting an object's content stream.
 */
public enum StreamErrorCode implements ErrorCode {
  STREAM_CLOSED_DURING_CLEANUP,
  STREAM_ABORT_ERROR,
  STREAM_SOCKET_TIMEOUT_ERROR,
  STREAM_API_TIMEOUT_ERROR,
  STREAM_SDK_ERROR,
  STREAM_IO_ERROR,
  STREAM_ABORT_FAILED_ERROR
}
