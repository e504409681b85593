/*
 * Sets NTLM credentials for one scope and makes NTLM the first preferred target scheme, ahead of
 * Digest and Basic. Unlike the Basic and Digest configurators, it also changes the shared request
 * config. The new preference order therefore applies to every target the client talks to, not only
 * this scope.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.auth;

import com.google.common.collect.Lists;
import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;
import com.ixsadex.connector.components.httpclient.http.apache.helper.AuthScopeHelper;

import java.util.List;

import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.AuthSchemes;

public class ApacheNTLMConfigurator implements Configurator<ApacheConfiguratorContext> {

  private final NTLMConfig.Properties properties;
  private final AuthScopeConfig scope;

  public ApacheNTLMConfigurator(NTLMConfig.Properties properties, AuthScopeConfig scope) {
    this.properties = properties;
    this.scope = scope;
  }

  @Override
  public void configure(ApacheConfiguratorContext context) {
    // NTCredentials takes user, password, workstation and domain in that order. Workstation and
    // domain are passed as given.
    final NTCredentials ntCredentials = new NTCredentials(properties.user(), properties.password(), properties.workstation(), properties.domain());
    // This list replaces the default Digest/Basic list rather than adding to it. Any configurator
    // run later that sets the list again overrides it.
    final List<String> targetPreferredAuthSchemes = Lists.newArrayList(AuthSchemes.NTLM, AuthSchemes.DIGEST, AuthSchemes.BASIC);
    context.getCredentialsProvider().setCredentials(AuthScopeHelper.toAuthScope(scope), ntCredentials);
    context.getRequestConfig().setTargetPreferredAuthSchemes(targetPreferredAuthSchemes);
  }
}
