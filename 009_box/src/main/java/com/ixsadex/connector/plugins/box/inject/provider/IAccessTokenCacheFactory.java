/*
 * Supplies the token cache: an in-memory LRU cache when the JWT settings are complete, otherwise
 * the no-op cache.
 */
package com.ixsadex.connector.plugins.box.inject.provider;

import com.box.sdk.IAccessTokenCache;
import com.box.sdk.InMemoryLRUAccessTokenCache;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;
import com.ixsadex.connector.plugins.box.helper.BoxAuthenticationHelper;
import com.ixsadex.connector.plugins.box.inject.NoopAccessTokenCache;

import javax.inject.Inject;

public class IAccessTokenCacheFactory implements Provider<IAccessTokenCache> {

    private final BoxJwtAuthProperties jwtProperties;

    @Inject
    public IAccessTokenCacheFactory(BoxConfig config) {
        this.jwtProperties = config.properties().authenticationProperties().jwtProperties();
    }

    @Override
    public IAccessTokenCache get() {
        // Tests JWT completeness directly rather than calling authType, so an OAuth-first
        // configuration with full JWT keys still gets the LRU cache; its capacity comes from
        // tokenCacheEntries.
        return BoxAuthenticationHelper.isJwtAuth(jwtProperties)
                ? new InMemoryLRUAccessTokenCache(jwtProperties.tokenCacheEntries())
                : new NoopAccessTokenCache();

    }
}
