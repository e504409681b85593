/*
 * Picks the connection authenticator that matches the authentication mode decided by
 * BoxAuthenticationHelper.authType. The JWT variant gets the JWT settings, the system user manager
 * and the shared token cache, while the OAuth variant takes nothing. Any other mode raises a
 * BoxRuntimeException with the UNKNOWN auth code. Because it is bound as a singleton, get runs
 * once per injector.
 */
package com.ixsadex.connector.plugins.box.inject.provider;

import com.box.sdk.IAccessTokenCache;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.box.client.connection.authenticator.ConnectionAuthenticator;
import com.ixsadex.connector.plugins.box.client.connection.authenticator.JwtConnectionAuthenticator;
import com.ixsadex.connector.plugins.box.client.connection.authenticator.OAuthConnectionAuthenticator;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.exception.code.AuthErrorCode;
import com.ixsadex.connector.plugins.box.helper.BoxAuthenticationHelper;

import javax.inject.Inject;

public class ConnectionAuthenticatorFactory implements Provider<ConnectionAuthenticator> {

    private final SystemUserManager systemUserManager;
    private final BoxAuthenticationProperties authenticationProperties;
    /**
     * Comes from IAccessTokenCacheFactory: an LRU cache when the JWT settings are complete,
     * otherwise the no-op cache.
     */
    private final IAccessTokenCache tokenCache;

    @Inject
    public ConnectionAuthenticatorFactory(BoxConfig config, SystemUserManager systemUserManager, IAccessTokenCache tokenCache) {
        this.authenticationProperties = config.properties().authenticationProperties();
        this.systemUserManager = systemUserManager;
        this.tokenCache = tokenCache;
    }

    @Override
    public ConnectionAuthenticator get() {
        // OAuth is checked first, so settings that are complete for both modes yield the OAuth
        // authenticator.
        switch (BoxAuthenticationHelper.authType(authenticationProperties)) {
            case JWT:
                return new JwtConnectionAuthenticator(authenticationProperties.jwtProperties(), systemUserManager, tokenCache);
            case OAUTH:
                return new OAuthConnectionAuthenticator();
            default:
                throw BoxRuntimeException.builder().message("Unknown authentication method")
                        .errorCode(AuthErrorCode.UNKNOWN).build();

        }
    }
}
