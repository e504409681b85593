/*
 * Checked exception for LDAP component failures, carrying a message and optionally an underlying
 * cause.
 */
package com.ixsadex.connector.plugins.ldapacls.impl;

public class LDAPComponentException extends Exception {

    public LDAPComponentException(String msg) {
        super(msg);
    }
    public LDAPComponentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
