/*
 * Builds the OneDrive connector plugin: one Guice module wires the token client, Graph client
 * factory, OneDrive client, delegate, retryer and OAuth provider. The content fetcher, the
 * access-control fetcher and the config validator are all registered with that same module. The
 * plugin is tied to OneDriveConfig and declares a static security spec keyed on the principal
 * field.
 */
package com.ixsadex.connector.plugins.onedrive;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.onedrive.client.DefaultOneDriveClient;
import com.ixsadex.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.connector.plugins.onedrive.delegate.DefaultOneDriveDelegate;
import com.ixsadex.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.connector.plugins.onedrive.fetcher.OneDriveAccessControlFetcher;
import com.ixsadex.connector.plugins.onedrive.fetcher.OneDriveFetcher;
import com.ixsadex.connector.plugins.onedrive.oauth.OneDriveOAuthProvider;
import com.ixsadex.connector.plugins.onedrive.validation.OneDriveConfigValidator;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.DefaultMsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

public class OneDrivePlugin implements ConnectorPluginProvider {
  @Override
  public ConnectorPlugin get() {
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // These three bindings are Singleton, so one instance is created per injector. The
        // delegate and OAuthProvider bindings below have no scope, so Guice creates a new instance
        // wherever one is injected.
        bind(OAuthTokenClient.class).to(DefaultOAuthTokenClient.class).in(Singleton.class);
        bind(MsGraphClientFactory.class).to(DefaultMsGraphClientFactory.class).in(Singleton.class);
        bind(OneDriveClient.class).to(DefaultOneDriveClient.class).in(Singleton.class);
        bind(OneDriveDelegate.class).to(DefaultOneDriveDelegate.class);
        // The retryer comes from OneDriveRetryerProvider, which reads the connector's retry
        // settings instead of using a fixed implementation.
        bind(Retryer.class).toProvider(OneDriveRetryerProvider.class);
        bind(OAuthProvider.class).to(OneDriveOAuthProvider.class);
      }
    };

    return ConnectorPlugin.builder(OneDriveConfig.class)
            .withFetcher("access-control", OneDriveAccessControlFetcher.class, fetchModule)
            .withFetcher("content", OneDriveFetcher.class, fetchModule)
            .withValidator(OneDriveConfigValidator.class, fetchModule)
            .withSecuritySpec(spec -> spec
                    .staticSpec(staticSpec -> staticSpec.withPrincipal(OneDriveConstants.PRINCIPAL_FIELD + "_s")))
            .build();
  }
}
