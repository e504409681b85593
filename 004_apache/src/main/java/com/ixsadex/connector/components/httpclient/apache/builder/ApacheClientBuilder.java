/*
 * Assembles an Apache HttpClient from optional auth, connection, timeout and header settings and
 * wraps it as a Client. Callers set fields on the Lombok-generated builder and call build(), which
 * goes through innerClient(). That method picks an idle-eviction time and creates an
 * HttpClientBuilder with fixed behaviour. It then lets three static helpers add credentials, a
 * pooled connection manager and default request settings before building. Any of the settings may
 * be left null and then falls back to a default. Each build() produces a new underlying client
 * with its own connection pool.
 */
package com.ixsadex.connector.components.httpclient.apache.builder;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.apache.ApacheClient;
import com.ixsadex.connector.components.httpclient.apache.InnerApacheClient;
import com.ixsadex.connector.components.httpclient.config.builder.ConnectionsConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.TimeoutsConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.auth.AuthConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.auth.BasicAuthConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.auth.DigestAuthConfigBuilder;
import com.ixsadex.connector.components.httpclient.config.builder.auth.NTLMConfigBuilder;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class ApacheClientBuilder {
    /**
     * Each of these may stay null: no auth means no credentials provider is set, no connections
     * config means a 20/20 pool with 5000 ms idle eviction, no timeouts means library defaults,
     * and no headers provider means an anonymous instance that overrides nothing.
     */
    private final AuthConfigBuilder authConfig;
    private final ConnectionsConfigBuilder connectionsConfig;
    private final TimeoutsConfigBuilder timeoutsConfig;
    private final AdditionalHeadersProvider additionalHeadersProvider;

    /**
     * Lombok fills this class with setters for the four fields. Because build() is written by
     * hand, Lombok does not generate its own, so the builder yields a Client rather than an
     * ApacheClientBuilder.
     */
    public static class ApacheClientBuilderBuilder {

        /**
         * Builds the InnerApacheClient from the current builder fields. When no headers provider
         * was set, it writes a default one back into the builder field, so later builds from the
         * same builder reuse that instance.
         */
        InnerApacheClient innerClient() {
            long maxIdleConnectionsTime;

            // Falls back to 5000 ms when no connections config is set. The value feeds
            // evictIdleConnections below, so pooled connections idle longer than this are closed
            // in the background.
            maxIdleConnectionsTime = (long) Optional
                    .ofNullable(connectionsConfig)
                    .map(ConnectionsConfigBuilder::maxIdleConnectionsTime)
                    .orElse(5000L);

            // Retries are switched off here, so any retrying has to come from a wrapper such as
            // ApacheClientWithRetry. LaxRedirectStrategy also follows redirects for methods like
            // POST. Because the connection manager is not shared, closing the built client also
            // shuts down its pool.
            final HttpClientBuilder builder = HttpClients.custom()
                    .disableAutomaticRetries()
                    .disableConnectionState()
                    .evictExpiredConnections()
                    .evictIdleConnections(maxIdleConnectionsTime, TimeUnit.MILLISECONDS)
                    .setRedirectStrategy(LaxRedirectStrategy.INSTANCE)
                    .setConnectionManagerShared(false);

            if (Objects.isNull(additionalHeadersProvider)) {
                additionalHeadersProvider = new AdditionalHeadersProvider() {
                };
            }

            addAuthConfig(builder, authConfig);
            addConnectionManager(builder, connectionsConfig);
            addRequestConfig(builder, timeoutsConfig);

            return new InnerApacheClient(builder.build(), additionalHeadersProvider);
        }

        public com.ixsadex.connector.components.httpclient.Client build() {
            return new ApacheClient(innerClient());
        }

        private static void addConnectionManager(HttpClientBuilder builder, ConnectionsConfigBuilder connectionsConfig) {
            PoolingHttpClientConnectionManager connManager;
            if (Objects.isNull(connectionsConfig)) {
                connManager = ConnectionManagerBuilder.create();
            } else {
                connManager = ConnectionManagerBuilder.create(connectionsConfig);
            }

            builder.setConnectionManager(connManager);
        }

        private static void addRequestConfig(HttpClientBuilder builder, TimeoutsConfigBuilder timeoutsConfig) {
            // When a server offers several schemes, this order makes NTLM be tried before Basic,
            // and Basic before Digest.
            final RequestConfig.Builder requestConfig = RequestConfig.custom()
                    .setTargetPreferredAuthSchemes(Arrays.asList("NTLM", "Basic", "Digest"));

            // Without a timeouts config the library's default timeouts stay in force; both
            // configured values are in milliseconds.
            if (Objects.nonNull(timeoutsConfig)) {
                requestConfig.setConnectTimeout(timeoutsConfig.connectTimeoutMs());
                requestConfig.setSocketTimeout(timeoutsConfig.readTimeoutMs());
            }

            builder.setDefaultRequestConfig(requestConfig.build());
        }

        private static void addAuthConfig(HttpClientBuilder builder, AuthConfigBuilder authConfig) {
            // With no auth config no credentials provider is set here, and requests carry no
            // configured credentials.
            if (Objects.isNull(authConfig)) {
                return;
            }

            // Each branch casts to the concrete config type, assuming it matches authType(); a
            // mismatch fails with ClassCastException, and a null authType() makes the switch throw
            // NullPointerException.
            switch (authConfig.authType()) {
                case BASIC:
                    final BasicAuthConfigBuilder basicConfig = (BasicAuthConfigBuilder) authConfig;
                    addCredentials(builder, basicConfig.user(), basicConfig.password());
                    break;
                case NTLM:
                    addNTCredentials(builder, (NTLMConfigBuilder) authConfig);
                    break;
                // Digest gets the same username/password credentials as Basic; which scheme is
                // used is settled when the server sends its challenge.
                case DIGEST:
                    final DigestAuthConfigBuilder digestConfig = (DigestAuthConfigBuilder) authConfig;
                    addCredentials(builder, digestConfig.user(), digestConfig.password());
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + authConfig.authType());
            }
        }

        private static void addCredentials(HttpClientBuilder builder, String username, String password) {
            final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            final UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(username, password);
            // AuthScope(null, -1) matches any host and any port, so these credentials are offered
            // to every server that asks for them.
            credentialsProvider.setCredentials(new AuthScope(null, -1), usernamePasswordCredentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }

        private static void addNTCredentials(HttpClientBuilder builder, NTLMConfigBuilder ntlmConfig) {
            final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // NTLM needs the workstation and domain in addition to user and password.
            final NTCredentials ntCredentials = new NTCredentials(ntlmConfig.user(), ntlmConfig.password(), ntlmConfig.workstation(), ntlmConfig.domain());
            credentialsProvider.setCredentials(new AuthScope(null, -1), ntCredentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
    }
}
