package com.ixsadex.connector.plugins.solr.exceptions;

/**
 * Runtime exception for Solr client operations
 */
public class SolrClientRuntimeException extends RuntimeException {
    /**
     * Unchecked wrapper; the message adds context and the cause keeps the original failure.
     */
    public SolrClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
