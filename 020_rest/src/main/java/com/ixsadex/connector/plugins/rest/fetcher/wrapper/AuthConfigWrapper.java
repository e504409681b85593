/*
 * Reads the authentication mode from the injected REST configuration and exposes the basic and
 * OAuth settings only when they are filled in enough to use. Each accessor returns an empty
 * Optional when its section is absent or incomplete, so callers test presence instead of checking
 * individual fields.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.auth.OAuthProperties;
import com.ixsadex.connector.plugins.rest.config.auth.RestAuthenticationConfig;
import com.ixsadex.connector.plugins.rest.config.auth.RestBasicAuthProperties;

import java.util.Optional;

import javax.inject.Inject;

public class AuthConfigWrapper {
    private final RestAuthenticationConfig authenticationConfig;

    @Inject
    public AuthConfigWrapper(final RestConfig config) {
        this.authenticationConfig = config.properties().authenticationMode();
    }

    /**
     * Empty unless both user and password are non-null and non-empty. For example, a user with an
     * empty password yields empty.
     */
    public Optional<RestBasicAuthProperties> basicAuth() {
        return Optional.ofNullable(authenticationConfig.basicAuth())
                .filter(basic -> !Strings.isNullOrEmpty(basic.user()))
                .filter(basic -> !Strings.isNullOrEmpty(basic.password()));
    }

    /**
     * An empty or null service URL yields empty, whatever variables are set.
     */
    public Optional<OAuthProperties> oAuthProperties() {
        return Optional.ofNullable(authenticationConfig.oAuth())
                .filter(oAuth -> !Strings.isNullOrEmpty(oAuth.oAuthServiceUrl()))
                // at least one plain or secure variable must be provided
                .filter(oAuth -> !oAuth.plainVariables().isEmpty() || !oAuth.secureVariables().isEmpty());
    }
}
