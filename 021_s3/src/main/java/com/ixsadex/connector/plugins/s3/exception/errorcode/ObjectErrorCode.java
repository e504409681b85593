package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * Error codes for object requests: the download and the metadata (HEAD) request.
 */
public enum ObjectErrorCode implements ErrorCode {
  DOWNLOAD_ERROR,
  GET_METADATA_ERROR
}
