/*
 * Unchecked exception thrown when an object lacks the data needed to build documents.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

public class ActiveDirectoryException extends RuntimeException {
    public ActiveDirectoryException(String s) {
        super(s);
    }
}
