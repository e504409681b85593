/*
 * Chooses the BoxConnectionFactory for the configured authentication mode and logs which one it
 * creates. JWT gets the whole config and the shared token cache, OAuth gets only the config, and
 * anything else fails with the UNKNOWN auth code. The mode test is the same one the authenticator
 * and configurator providers use, so all three agree on the variant.
 */
package com.ixsadex.connector.plugins.box.inject.provider;

import com.box.sdk.IAccessTokenCache;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.box.client.connection.BoxConnectionFactory;
import com.ixsadex.connector.plugins.box.client.connection.JwtConnectionFactory;
import com.ixsadex.connector.plugins.box.client.connection.OAuthConnectionFactory;
import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.exception.code.AuthErrorCode;
import com.ixsadex.connector.plugins.box.helper.BoxAuthenticationHelper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory implements Provider<BoxConnectionFactory> {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);

    private final BoxConfig config;
    private final BoxAuthenticationProperties authenticationProperties;
    private final IAccessTokenCache tokenCache;

    @Inject
    public ConnectionFactory(BoxConfig config, IAccessTokenCache tokenCache) {
        this.config = config;
        this.authenticationProperties = config.properties().authenticationProperties();
        this.tokenCache = tokenCache;
    }

    @Override
    public BoxConnectionFactory get() {
        // A configuration with both a refresh token and complete JWT keys resolves to OAUTH.
        BoxAuthenticationProperties.AUTH_TYPE type = BoxAuthenticationHelper.authType(authenticationProperties);
        switch (type) {
            case JWT:
                logger.info("Creating JWT connection");
                return new JwtConnectionFactory(config, tokenCache);
            case OAUTH:
                logger.info("Creating oAuth connection");
                return new OAuthConnectionFactory(config);
            default:
                // Reached for UNKNOWN, meaning there is no refresh token and at least one JWT key
                // field is null; inside Guice this surfaces on first injection.
                throw BoxRuntimeException.builder().message("Unknown authentication method")
                        .errorCode(AuthErrorCode.UNKNOWN).build();

        }
    }
}
