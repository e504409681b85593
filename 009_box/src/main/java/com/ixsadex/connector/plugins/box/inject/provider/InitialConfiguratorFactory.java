/*
 * Returns the initial configurator for the authentication mode chosen by authType. JWT gets all
 * connector properties, OAuth takes none, and an unknown mode fails with the UNKNOWN auth code.
 */
package com.ixsadex.connector.plugins.box.inject.provider;

import com.google.inject.Provider;
import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.exception.code.AuthErrorCode;
import com.ixsadex.connector.plugins.box.fetcher.configurator.InitialConfigurator;
import com.ixsadex.connector.plugins.box.fetcher.configurator.JwtInitialConfigurator;
import com.ixsadex.connector.plugins.box.fetcher.configurator.OAuthInitialConfigurator;
import com.ixsadex.connector.plugins.box.helper.BoxAuthenticationHelper;

import javax.inject.Inject;

public class InitialConfiguratorFactory implements Provider<InitialConfigurator> {

    /**
     * The whole properties object is kept because the JWT configurator receives all of it, not
     * just the authentication block.
     */
    private final BoxConfig.Properties properties;

    @Inject
    public InitialConfiguratorFactory(BoxConfig config) {
        this.properties = config.properties();
    }


    @Override
    public InitialConfigurator get() {
        BoxAuthenticationProperties.AUTH_TYPE type = BoxAuthenticationHelper.authType(properties.authenticationProperties());
        // Decided on each get call; since the binding is a singleton, that happens once per
        // injector.
        switch (type) {
            case JWT:
                return new JwtInitialConfigurator(properties);
            case OAUTH:
                return new OAuthInitialConfigurator();
            default:
                throw BoxRuntimeException.builder().message("Unknown authentication method")
                        .errorCode(AuthErrorCode.UNKNOWN).build();

        }
    }
}
