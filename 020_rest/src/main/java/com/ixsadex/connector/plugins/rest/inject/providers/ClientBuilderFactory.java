/*
 * Static helper that starts an ApacheClientBuilder with connection limits, connect and read
 * timeouts from the REST HTTP client properties and, when configured, basic authentication. It
 * returns the builder unbuilt so each provider can add its own settings and then call build.
 */
package com.ixsadex.connector.plugins.rest.inject.providers;

import com.ixsadex.connector.components.httpclient.apache.builder.ApacheClientBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.ConnectionsConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.TimeoutsConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.auth.BasicAuthConfigBuilder;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.auth.RestBasicAuthProperties;
import com.ixsadex.connector.plugins.rest.config.http.RestHttpClientConfig;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientBuilderFactory {

    /**
     * Only the static create method is meant to be used, so no instances are made.
     */
    private ClientBuilderFactory() {}

    public static ApacheClientBuilder.ApacheClientBuilderBuilder create(final RestConfig.Properties properties,
                                                    final AuthConfigWrapper authWrapper,
                                                    final int maxConnections) {
        final RestHttpClientConfig.Properties timeoutsConfig = properties.httpClientProperties();

        // One value sets both limits, so a single route may use the whole pool; with 100, both the
        // total and the per-route limit are 100.
        final ApacheClientBuilder.ApacheClientBuilderBuilder builder = ApacheClientBuilder.builder()
                .connectionsConfig(ConnectionsConfigBuilder.builder()
                        .maxConnections(maxConnections)
                        .maxPerRoute(maxConnections)
                        .build())
                .timeoutsConfig(TimeoutsConfigBuilder.builder()
                        .connectTimeoutMs(timeoutsConfig.connectTimeoutMs())
                        .readTimeoutMs(timeoutsConfig.readTimeoutMs())
                        .build());

        // Basic auth is checked first and wins when both it and OAuth are present. The OAuth
        // branch only logs and adds nothing to the builder, and with neither present no auth
        // config is set.
        if (authWrapper.basicAuth().isPresent()) {
            final RestBasicAuthProperties basicAuthProperties = authWrapper.basicAuth().get();
            builder.authConfig(BasicAuthConfigBuilder.builder()
                    .user(basicAuthProperties.user())
                    .password(basicAuthProperties.password())
                    .build());
        } else if (authWrapper.oAuthProperties().isPresent()) {
            log.debug("OAuth was chosen");
        }

        return builder;
    }
}
