/*
 * Checked exception that carries only a message about a failed content fetch.
 */
package com.ixsadex.connector.plugins.aem.exceptions;

public class FetchContentException extends Exception {
    public FetchContentException(String message) {
        super(message);
    }
}
