/*
 * Sets how Jersey sends request bodies, chunked or buffered, from the RequestEntityProcessing
 * value given at construction. The value is logged at debug level and then passed through
 * unchanged as a client property.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheRequestEntityConfigurator implements Configurator<ApacheConfiguratorContext> {

    private static final Logger logger = LoggerFactory.getLogger(ApacheRequestEntityConfigurator.class);

    private final RequestEntityProcessing type;

    public ApacheRequestEntityConfigurator(final RequestEntityProcessing type) {
        this.type = type;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) {
        logger.debug("Request Entity Processing type={}", type);

        // The enum constant itself is stored, not its name. Under the JAX-RS property contract, a
        // null type removes the property and leaves Jersey's default in place.
        context.getClientBuilder().property("jersey.config.client.request.entity.processing", type);
    }
}
