package com.ixsadex.connector.plugins.box.exception.code;

/**
 * Common type of the error codes a {@link com.ixsadex.connector.plugins.box.exception.BoxException} carries.
 */
public interface ErrorCode {
}
