/*
 * Maps a caught exception to what callers throw, judged by the root of its cause chain. Client
 * runtime and interruption roots are rethrown as they are, a ClientException root is returned for
 * the caller to throw, and anything else is wrapped in RestRuntimeException.
 */
package com.ixsadex.connector.plugins.rest.client.provider;

import com.google.common.base.Throwables;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RequestInterruptedException;
import com.ixsadex.connector.plugins.rest.exception.RestRuntimeException;

public class ExceptionsHandler {
    private ExceptionsHandler() {
    }

    public static RuntimeException handleRuntimeException(Exception e) {
        // With no cause chain, getRootCause returns e itself, so a bare ClientRuntimeException is
        // rethrown unchanged.
        Throwable cause = Throwables.getRootCause(e);
        if (cause instanceof ClientRuntimeException) {
            throw (ClientRuntimeException) cause;
        }
        if (cause instanceof RequestInterruptedException) {
            throw (RequestInterruptedException) cause;
        }
        // The wrapper keeps the outer exception e and its message, not the root cause.
        throw RestRuntimeException.create(e, e.getMessage());
    }

    public static ClientException handleClientException(Exception e) {
        Throwable cause = Throwables.getRootCause(e);
        if (cause instanceof ClientException) {
            // The ClientException is returned, not thrown, so the caller throws it as a checked
            // exception; any other root goes through handleRuntimeException, which throws.
            return (ClientException) cause;
        }
        throw handleRuntimeException(e);
    }
}
