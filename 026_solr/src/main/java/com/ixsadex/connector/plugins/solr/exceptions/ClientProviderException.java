package com.ixsadex.connector.plugins.solr.exceptions;

/**
 * Exception thrown when client provider operations fail
 */
public class ClientProviderException extends Exception {
    /**
     * Keeps the underlying failure as the cause so its stack trace survives.
     */
    public ClientProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
