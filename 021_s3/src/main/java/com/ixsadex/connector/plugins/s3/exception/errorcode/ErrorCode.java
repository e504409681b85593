package com.ixsadex.connector.plugins.s3.exception.errorcode;

/**
 * What went wrong in an S3 exception; each area has its own enum of codes.
 */
public interface ErrorCode {

  String name();
}
