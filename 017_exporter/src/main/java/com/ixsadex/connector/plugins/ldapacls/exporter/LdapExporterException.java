/*
 * Checked exception that carries only a message, with no cause.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

@SuppressWarnings("ALL")
public class LdapExporterException extends Exception {

  public LdapExporterException(String msg) {
    super(msg);
  }

}
