package com.ixsadex.connector.components.httpclient.config.builder.auth;

/**
 * Credentials for one HTTP authentication scheme.
 */
public interface AuthConfigBuilder {

  AuthType authType();

  enum AuthType {
    BASIC,
    NTLM,
    DIGEST
  }
}
