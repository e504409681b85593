/*
 * Supplies the connector plugin: get() builds a ConnectorPlugin typed by LdapAclsConfig,
 * registering LdapAclsFetcher under the name "content" and LdapAclsValidator, both given the same
 * Guice module.
 */
package com.ixsadex.connector.plugins.ldapacls;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.LdapAclsFetcher;
import com.ixsadex.connector.plugins.ldapacls.validator.LdapAclsValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

public class LdapAclsPlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    // configure() adds no bindings, and both the fetcher and the validator receive this one
    // module, so any dependency they need is bound here.
    final Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // Bind the dependencies for the fetcher here
      }
    };
    return ConnectorPlugin.builder(LdapAclsConfig.class)
      .withFetcher("content", LdapAclsFetcher.class, fetchModule)
      .withValidator(LdapAclsValidator.class, fetchModule)
      .build();
  }
}
