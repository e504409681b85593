/*
 * Builds the connector plugin for Windows (SMB) shares. It registers a content fetcher whose Guice
 * module installs the fetcher bindings together with processors scanned from one package. It sets
 * a fixed security spec that names the principal field, the access-control field and two document
 * ACL fields. It also registers a configuration validator, and get() returns the plugin built from
 * that single builder chain.
 */
package com.ixsadex.connector.plugins.smb;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;
import com.ixsadex.connector.plugins.smb.fetcher.WindowsShareFetcher;
import com.ixsadex.connector.plugins.smb.inject.FetcherModule;
import com.ixsadex.connector.plugins.smb.validation.ConfigurationValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsSharePlugin implements ConnectorPluginProvider {
  private static final Logger logger = LoggerFactory.getLogger(WindowsSharePlugin.class);
  private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.smb.fetcher.processors";

  @Override
  public ConnectorPlugin get() {
    logger.info("Creating ConnectorPlugin Instance");

    // fetcher module that also installs the processors found in PROCESSOR_PACKAGE
    Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);
    // Wrapping both installs in one anonymous module lets the fetcher be registered with a single
    // module argument that carries the fetcher bindings and the scanned processors.
    Module pluginFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(processorModule);
      }
    };

    return ConnectorPlugin.builder(WindowsShareConfig.class)
        // Create a type identifier for this content fetcher
        .withFetcher("content", WindowsShareFetcher.class, pluginFetchModule)
        .withSecuritySpec(securitySpecFactory -> securitySpecFactory
            .staticSpec(spec -> spec
                .withPrincipal("AC_SAM_s")
                .withAccessControlField("AC_SID_s")
                .withDocumentAclField("_lw_share_acl_ss")
                .withDocumentAclField("_lw_acl_ss")
                .withLowerCaseUserPrincipal())
        )
        // Bind the validator module which will be used to
        // validate connector configuration
        .withValidator(ConfigurationValidator.class, new FetcherModule())
        .build();
  }
}
