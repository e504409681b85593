package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * Error codes for listing the objects of a bucket.
 */
public enum PaginationErrorCode implements ErrorCode {
  LIST_OBJECTS_ERROR
}
