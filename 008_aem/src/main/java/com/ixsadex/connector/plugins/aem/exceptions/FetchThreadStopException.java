/*
 * Unchecked exception with a message and cause; AEMFetcher.fetch catches it and turns it into an
 * error message.
 */
package com.ixsadex.connector.plugins.aem.exceptions;

public class FetchThreadStopException extends RuntimeException {

    public FetchThreadStopException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
