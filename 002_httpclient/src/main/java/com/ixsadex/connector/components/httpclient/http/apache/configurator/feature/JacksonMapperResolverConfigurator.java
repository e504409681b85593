/*
 * Adds a resolver that supplies Jackson ObjectMapper instances to the client builder held by an
 * Apache configurator context, so JAX-RS components that look up an ObjectMapper can get it from
 * this resolver.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.feature;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

import javax.ws.rs.ext.ContextResolver;

public class JacksonMapperResolverConfigurator implements Configurator<ApacheConfiguratorContext> {

    private final ContextResolver<ObjectMapper> resolver;

    public JacksonMapperResolverConfigurator(ContextResolver<ObjectMapper> resolver) {
        this.resolver = resolver;
    }

    @Override
    public void configure(ApacheConfiguratorContext context) {
        // Each call registers the same stored resolver instance with the context's builder.
        context.getClientBuilder().register(this.resolver);
    }

}
