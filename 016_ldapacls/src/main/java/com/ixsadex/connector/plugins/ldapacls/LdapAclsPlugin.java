/*
 * Builds the connector plugin the host framework loads. One Guice module binds the Active
 * Directory and Azure AD document creators, the indexers, the Azure client, the link crawler and
 * the ACL emitter as singletons. The same module also binds a named "dateTime" string holding the
 * UTC time at which configure runs. That module is handed to both the "content" fetcher and the
 * validator, and LdapAclsConfig is the configuration type the plugin is built around.
 */
package com.ixsadex.connector.plugins.ldapacls;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.exporter.ActiveDirectoryDocumentCreator;
import com.ixsadex.connector.plugins.ldapacls.exporter.ActiveDirectoryIndexer;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADClient;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADDocumentCreator;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADLinkCrawler;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureActiveDirectorySolrIndexer;
import com.ixsadex.connector.plugins.ldapacls.fetcher.LdapAclEmitter;
import com.ixsadex.connector.plugins.ldapacls.fetcher.LdapAclsFetcher;
import com.ixsadex.connector.plugins.ldapacls.validator.LdapAclsValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Provides for reading ldap acls (users, groups) and then sending them over to Fusion.
 */
public class LdapAclsPlugin implements ConnectorPluginProvider {
  /**
   * The literal 'Z' is accurate only because the value formatted below is first converted to
   * ZoneOffset.UTC. The pattern stops at seconds, so the fractional seconds of Instant.now() are
   * dropped.
   */
  private static final DateTimeFormatter SOLR_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
  @Override
  public ConnectorPlugin get() {
    // shared by the fetcher and the validator; the "dateTime" constant is fixed when the module is configured
    Module fetchModule = new AbstractModule() {

      @Override
      public void configure() {
        // Singleton scope gives one instance per injector, so every class injecting these within
        // one injector gets the same object.
        bind(ActiveDirectoryDocumentCreator.class).in(Singleton.class);
        bind(AzureADDocumentCreator.class).in(Singleton.class);
        bind(ActiveDirectoryIndexer.class).in(Singleton.class);
        bind(AzureActiveDirectorySolrIndexer.class).in(Singleton.class);
        bind(AzureADClient.class).in(Singleton.class);
        bind(AzureADLinkCrawler.class).in(Singleton.class);
        bind(LdapAclEmitter.class).in(Singleton.class);
        bindConstant().annotatedWith(Names.named("dateTime"))
            .to(SOLR_DATE_FORMAT.format(OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC)));
      }
    };

    // The fetcher is registered under the name "content", and the same fetchModule instance is
    // passed to both the fetcher and the validator registrations.
    return ConnectorPlugin.builder(LdapAclsConfig.class)
        .withFetcher("content", LdapAclsFetcher.class, fetchModule)
        .withValidator(LdapAclsValidator.class, fetchModule)
        .build();
  }
}
