/*
 * Immutable NTLM credentials made by the Lombok builder, with workstation and domain alongside
 * user and password; authType always returns NTLM, and toString hides only the password, so
 * workstation and domain still show.
 */
package com.ixsadex.connector.components.httpclient.config.builder.auth;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString(exclude = "password")
public final class NTLMConfigBuilder implements AuthConfigBuilder {
  private final String user;
  private final String password;
  private final String workstation;
  private final String domain;

  @Override
  public AuthType authType() {
    return AuthType.NTLM;
  }
}
