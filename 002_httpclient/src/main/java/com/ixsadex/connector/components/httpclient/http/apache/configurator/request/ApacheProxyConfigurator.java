/*
 * Copies proxy settings from the properties into Jersey client properties. Nothing is set when the
 * URL is null or empty, and credentials are only ever set together with a URL.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.google.common.base.Strings;
import com.ixsadex.connector.components.httpclient.config.ProxyConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

public class ApacheProxyConfigurator implements Configurator<ApacheConfiguratorContext> {

    private final ProxyConfig.Properties properties;

    public ApacheProxyConfigurator(final ProxyConfig.Properties properties) {
        this.properties = properties;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) {
        final String proxyURL = properties.url();

        if (!Strings.isNullOrEmpty(proxyURL)) {
            context.getClientBuilder().property("jersey.config.client.proxy.uri", proxyURL);

            final String proxyUsername = properties.username();
            final String proxyPassword = properties.password();

            // Both username and password must be non-empty. If only one of them is given, the
            // proxy is used with no credentials rather than with half a login.
            if (!Strings.isNullOrEmpty(proxyUsername) && !Strings.isNullOrEmpty(proxyPassword)) {
                context.getClientBuilder().property("jersey.config.client.proxy.username", proxyUsername);
                context.getClientBuilder().property("jersey.config.client.proxy.password", proxyPassword);
            }
        }
    }
}
