/*
 * Checked exception for failed AEM service calls, built with a message, a cause, or both.
 */
package com.ixsadex.connector.plugins.aem.exceptions;

public class AEMServiceException extends Exception {

    public AEMServiceException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public AEMServiceException(Throwable cause) {
        super(cause);
    }

    public AEMServiceException(String msg) {
        super(msg);
    }
}
