/*
 * Passes the connect and read timeouts from the properties to the Jersey client as client
 * properties; both values are in milliseconds.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

public class ApacheTimeoutConfigurator implements Configurator<ApacheConfiguratorContext> {

    private final TimeoutsConfig.Properties timeoutsProperties;

    public ApacheTimeoutConfigurator(final TimeoutsConfig.Properties timeoutsProperties) {
        this.timeoutsProperties = timeoutsProperties;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) {
        // The connect timeout bounds opening the connection. The read timeout bounds each wait for
        // data once connected, so a slow but steady response is not cut off by it.
        context.getClientBuilder().property("jersey.config.client.connectTimeout", timeoutsProperties.connectTimeoutMs());
        context.getClientBuilder().property("jersey.config.client.readTimeout", timeoutsProperties.readTimeoutMs());
    }
}
