/*
 * Checked exception, with a message and an optional cause, that the share clients throw and that
 * the processors catch and report as per-input errors.
 */
package com.ixsadex.connector.plugins.smb.exception;

// custom generic exceptions

public class SmbException extends Exception {

    public SmbException(String msg) {
        super(msg);
    }

    public SmbException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
