/*
 * Wires the Box fetcher's Guice bindings, all as singletons. The token cache, authenticator,
 * connection factory and initial configurator each come from a provider that reads the
 * authentication settings once and picks the JWT or OAuth variant, so a configuration with neither
 * fails when that binding is first provisioned. The clients, the pool manager and the
 * collaborations cache are bound directly, and the emitter configuration is supplied through an
 * optional binding.
 */
package com.ixsadex.connector.plugins.box.inject;

import com.box.sdk.IAccessTokenCache;
import com.google.common.cache.Cache;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.OptionalBinder;
import com.ixsadex.connector.plugins.box.client.Client;
import com.ixsadex.connector.plugins.box.client.FileClient;
import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.client.connection.BoxConnectionFactory;
import com.ixsadex.connector.plugins.box.client.connection.authenticator.ConnectionAuthenticator;
import com.ixsadex.connector.plugins.box.client.connection.manager.DefaultPoolConnManager;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.fetcher.configurator.InitialConfigurator;
import com.ixsadex.connector.plugins.box.incremental.CollaborationsCache;
import com.ixsadex.connector.plugins.box.inject.provider.CollaborationsCacheFactory;
import com.ixsadex.connector.plugins.box.inject.provider.ConnectionAuthenticatorFactory;
import com.ixsadex.connector.plugins.box.inject.provider.ConnectionFactory;
import com.ixsadex.connector.plugins.box.inject.provider.IAccessTokenCacheFactory;
import com.ixsadex.connector.plugins.box.inject.provider.InitialConfiguratorFactory;
import com.ixsadex.connectors.components.injector.EmitterConfigProvider;
import com.ixsadex.connectors.components.processor.EmitterConfig;

import java.util.Set;

import javax.inject.Inject;

public class FetcherModule extends AbstractModule {

    /**
     * Gives one EmitterConfigProvider per injector; the OptionalBinder below obtains this instance
     * when EmitterConfig is requested.
     */
    @Provides
    @Inject
    @Singleton
    public EmitterConfigProvider emitterConfig(BoxConfig config) {
        return new EmitterConfigProvider(config);
    }

    @Override
    protected void configure() {

        bind(new TypeLiteral<IAccessTokenCache>() {}).toProvider(IAccessTokenCacheFactory.class).in(Singleton.class);

        bind(ConnectionAuthenticator.class).toProvider(ConnectionAuthenticatorFactory.class).in(Singleton.class);

        bind(BoxConnectionFactory.class).toProvider(ConnectionFactory.class).in(Singleton.class);

        bind(InitialConfigurator.class).toProvider(InitialConfiguratorFactory.class).in(Singleton.class);

        bind(PoolConnManager.class).to(DefaultPoolConnManager.class).in(Singleton.class);

        bind(Client.class).in(Singleton.class);
        bind(FileClient.class).in(Singleton.class);
        bind(FolderClient.class).in(Singleton.class);
        bind(UserClient.class).in(Singleton.class);

        // A TypeLiteral is needed because a Class cannot name the generic cache type.
        // CollaborationsCache receives this one instance, so all its callers share the same
        // entries.
        bind(new TypeLiteral<Cache<String, Set<String>>>() {}).toProvider(CollaborationsCacheFactory.class).in(Singleton.class);
        bind(CollaborationsCache.class).in(Singleton.class);

        // setBinding overrides any default EmitterConfig that another module sets on this optional
        // binder.
        OptionalBinder.newOptionalBinder(binder(), EmitterConfig.class).setBinding().toProvider(EmitterConfigProvider.class);
    }
}
