/*
 * Adds a user name and password for one authentication scope to the shared credentials provider,
 * for Basic authentication. It leaves the request config untouched. Which scheme is used therefore
 * still follows the preference list set elsewhere.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.auth;

import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;
import com.ixsadex.connector.components.httpclient.http.apache.helper.AuthScopeHelper;

import org.apache.http.auth.UsernamePasswordCredentials;

public class ApacheBasicConfigurator implements Configurator<ApacheConfiguratorContext> {

  private final BasicAuthConfig.Properties properties;
  private final AuthScopeConfig scope;

  public ApacheBasicConfigurator(BasicAuthConfig.Properties properties, AuthScopeConfig scope) {
    this.properties = properties;
    this.scope = scope;
  }

  @Override
  public void configure(ApacheConfiguratorContext context) {
    // The scope config is converted by AuthScopeHelper. Setting credentials again for an equal
    // scope replaces the earlier entry, so the last configurator run for that scope wins.
    context.getCredentialsProvider().setCredentials(AuthScopeHelper.toAuthScope(scope), new UsernamePasswordCredentials(properties.user(), properties.password()));
  }
}
