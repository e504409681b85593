/*
 * Unchecked form of the share exception, with the same message-only and message-plus-cause
 * constructors, for failures that need not be declared on method signatures.
 */
package com.ixsadex.connector.plugins.smb.exception;

public class SmbRuntimeException extends RuntimeException {

    public SmbRuntimeException(String msg) {
        super(msg);
    }

    public SmbRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
