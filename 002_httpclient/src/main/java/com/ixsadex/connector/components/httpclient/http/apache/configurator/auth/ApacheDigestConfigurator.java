/*
 * Stores a user name and password from the digest settings for one scope in the shared credentials
 * provider. Its body matches the Basic configurator. Digest is favoured when the server offers it
 * because ApacheClientConfigurator's default list puts Digest ahead of Basic, and this
 * configurator does not touch that list.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.auth;

import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.DigestAuthConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;
import com.ixsadex.connector.components.httpclient.http.apache.helper.AuthScopeHelper;

import org.apache.http.auth.UsernamePasswordCredentials;

public class ApacheDigestConfigurator implements Configurator<ApacheConfiguratorContext> {

  private final DigestAuthConfig.Properties properties;
  private final AuthScopeConfig scope;

  public ApacheDigestConfigurator(DigestAuthConfig.Properties properties, AuthScopeConfig scope) {
    this.properties = properties;
    this.scope = scope;
  }

  @Override
  public void configure(ApacheConfiguratorContext context) {
    // Plain username/password credentials. How they are sent depends on the scheme the client
    // answers the server with.
    context.getCredentialsProvider().setCredentials(AuthScopeHelper.toAuthScope(scope), new UsernamePasswordCredentials(properties.user(), properties.password()));
  }
}
