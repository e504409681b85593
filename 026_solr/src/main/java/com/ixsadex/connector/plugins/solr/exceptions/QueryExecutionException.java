package com.ixsadex.connector.plugins.solr.exceptions;

/**
 * Runtime exception wrapping a failed query execution
 */
public class QueryExecutionException extends RuntimeException {
    /**
     * Unchecked, so it can pass through callers that declare no checked exceptions.
     */
    public QueryExecutionException(Throwable cause) {
        super(cause);
    }
}
