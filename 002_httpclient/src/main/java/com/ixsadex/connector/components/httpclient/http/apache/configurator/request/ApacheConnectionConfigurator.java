/*
 * Builds the pooled connection manager that Jersey's Apache connector uses and hands it to the
 * client builder as a property. configure picks one of two managers. By default it uses a plain
 * pool. When ignoreSSLValidationExceptions is exactly TRUE, it uses a pool whose https sockets
 * come from an SSL context that accepts any certificate chain and does no hostname check. Both
 * paths then get the same pool limits from the properties.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.ixsadex.connector.components.httpclient.config.ConnectionsConfig;
import com.ixsadex.connector.components.httpclient.configurator.ConfigurationException;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class ApacheConnectionConfigurator implements Configurator<ApacheConfiguratorContext> {

    private final ConnectionsConfig.Properties properties;

    public ApacheConnectionConfigurator(final ConnectionsConfig.Properties properties) {
        this.properties = properties;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) throws ConfigurationException {
        final PoolingHttpClientConnectionManager connectionManager;

        // Boolean.TRUE.equals treats a null setting the same as false, so null gives the default
        // manager.
        if (Boolean.TRUE.equals(properties.ignoreSSLValidationExceptions())) {
            try {
                // The trust strategy returns true for every chain and auth type, so no certificate
                // is rejected.
                final SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((x509CertChain, authType) -> true).build();

                // Both schemes must be registered, because a registry holding only https would
                // leave plain http URLs without a socket factory.
                connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build());

            } catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // The three checked SSL setup failures are wrapped into one
                // ConfigurationException, so callers handle a single type.
                throw new ConfigurationException("can not configure SSL", e);
            }

        } else {
            connectionManager = new PoolingHttpClientConnectionManager();
        }

        // Max total caps all pooled connections, and the per-route limit caps those to one route.
        // For example, total 20 and per route 5 lets four hosts each hold five.
        connectionManager.setMaxTotal(properties.maxConnections());
        connectionManager.setDefaultMaxPerRoute(properties.maxPerRoute());

        context.getClientBuilder().property("jersey.config.apache.client.connectionManager", connectionManager);
    }
}
