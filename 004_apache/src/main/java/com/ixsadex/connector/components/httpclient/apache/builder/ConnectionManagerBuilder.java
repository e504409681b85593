/*
 * Creates pooled connection managers for the Apache client, either with fixed limits or with
 * limits and TLS handling taken from a connections config. ApacheClientBuilder calls the
 * no-argument form when it has no config and the config form otherwise.
 */
package com.ixsadex.connector.components.httpclient.apache.builder;

import com.ixsadex.connector.components.httpclient.config.builder.ConnectionsConfigBuilder;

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

public class ConnectionManagerBuilder {
    /**
     * The private constructor stops instantiation; only the static factories are called.
     */
    private ConnectionManagerBuilder() {
    }

    public static PoolingHttpClientConnectionManager create() {
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Without a config the pool holds at most 20 connections in total, and all 20 may go to a
        // single route.
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(20);
        return connectionManager;
    }

    public static PoolingHttpClientConnectionManager create(ConnectionsConfigBuilder connectionsConfig) {
        final PoolingHttpClientConnectionManager connectionManager;
        // The config must be non-null, since its flag is read first. When the flag is off, the
        // manager uses the library's default socket factories for http and https.
        if (!connectionsConfig.ignoreSSLValidationExceptions()) {
            connectionManager = new PoolingHttpClientConnectionManager();
        } else {
            try {
                // accepts every certificate chain and skips hostname verification
                final SSLContext sslContext = new SSLContextBuilder()
                        .loadTrustMaterial((x509CertChain, authType) -> true)
                        .build();

                // The custom registry lists both schemes, so plain http keeps the standard factory
                // while https uses the context built above.
                connectionManager = new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE)
                                .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                                .build());
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Any failure while building the SSL context surfaces as an unchecked
                // IllegalStateException.
                throw new IllegalStateException("can not configure SSL");
            }
        }
        // These limits are applied after either branch, so both paths take maxConnections and
        // maxPerRoute from the config.
        connectionManager.setMaxTotal(connectionsConfig.maxConnections());
        connectionManager.setDefaultMaxPerRoute(connectionsConfig.maxPerRoute());

        return connectionManager;
    }
}
