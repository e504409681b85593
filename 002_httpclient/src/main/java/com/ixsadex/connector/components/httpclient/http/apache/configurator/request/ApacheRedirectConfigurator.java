/*
 * Applies the redirect settings to the request settings held by the context: the upper bound on
 * redirects, and whether redirects are followed at all.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.ixsadex.connector.components.httpclient.config.RedirectConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

public class ApacheRedirectConfigurator implements Configurator<ApacheConfiguratorContext> {

    private final RedirectConfig.Properties properties;

    public ApacheRedirectConfigurator(final RedirectConfig.Properties properties) {
        this.properties = properties;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) {
        // The limit is stored even when redirects are turned off; it only takes effect once
        // enableRedirects is true.
        context.getRequestConfig().setMaxRedirects(properties.maxRedirects());
        context.getRequestConfig().setRedirectsEnabled(properties.enableRedirects());
    }
}
