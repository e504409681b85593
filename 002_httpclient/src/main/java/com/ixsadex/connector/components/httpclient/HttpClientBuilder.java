/*
 * Builds a JAX-RS Client by registering one configurator per requested setting on an
 * ApacheClientConfigurator and letting it create the client in build(). Each with* method adds its
 * configurator at once and returns the same builder for chaining. The request entity processing
 * mode is the exception: it is kept in a field and registered only when build() runs. Every setter
 * that takes an argument, except withRequestEntityProcessing, registers nothing for null. Timeouts
 * and connections are package-private setters, reached from outside through the two-argument
 * builder factory.
 */
package com.ixsadex.connector.components.httpclient;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;
import com.ixsadex.connector.components.httpclient.config.ConnectionsConfig;
import com.ixsadex.connector.components.httpclient.config.CookieConfig;
import com.ixsadex.connector.components.httpclient.config.ProxyConfig;
import com.ixsadex.connector.components.httpclient.config.RedirectConfig;
import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.AuthConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.DigestAuthConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.NTLMConfig;
import com.ixsadex.connector.components.httpclient.configurator.ConfigurationException;
import com.ixsadex.connector.components.httpclient.features.HeadersProvider;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheClientConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.auth.ApacheBasicConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.auth.ApacheDigestConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.auth.ApacheNTLMConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.auth.HeadersProviderConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.feature.JacksonFeatureConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.feature.LoggingFeatureConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheConnectionConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheCookieConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheProxyConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheRedirectConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheRequestEntityConfigurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.ApacheTimeoutConfigurator;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientBuilder.class);

    /**
     * Receives every configurator this builder registers and creates the client when build() runs.
     */
    private final ApacheClientConfigurator configurator;

    /**
     * Buffered unless changed; it is read only in build(), so the last value set before build() is
     * the one used.
     */
    private RequestEntityProcessing type = RequestEntityProcessing.BUFFERED;

    /**
     * Private, so instances come only from the static builder methods.
     */
    private HttpClientBuilder() {
        this.configurator = new ApacheClientConfigurator();
    }

    public HttpClientBuilder withAuthConfig(AuthConfig.Properties authProperties) {
        // Passes a null scope, so authentication is registered without an AuthScopeConfig.
        return withAuthConfig(null, authProperties);
    }

    /**
     * Chooses the configurator by the runtime type of authConfig, testing NTLM, then Basic, then
     * Digest, and the first match wins; any other type, or null, adds no authentication.
     */
    public HttpClientBuilder withAuthConfig(AuthScopeConfig scope, AuthConfig.Properties authConfig) {
        if (authConfig instanceof NTLMConfig.Properties) {
            this.configurator.registerConfigurator(new ApacheNTLMConfigurator((NTLMConfig.Properties) authConfig, scope));
        } else if (authConfig instanceof BasicAuthConfig.Properties) {
            this.configurator.registerConfigurator(new ApacheBasicConfigurator((BasicAuthConfig.Properties) authConfig, scope));
        } else if (authConfig instanceof DigestAuthConfig.Properties) {
            this.configurator.registerConfigurator(new ApacheDigestConfigurator((DigestAuthConfig.Properties) authConfig, scope));
        }
        return this;
    }

    public HttpClientBuilder withHeadersProvider(HeadersProvider headersProvider) {
        // A null provider adds nothing; otherwise the provider is registered through
        // HeadersProviderConfigurator.
        if (headersProvider != null) {
            this.configurator.registerConfigurator(new HeadersProviderConfigurator(headersProvider));
        }
        return this;
    }

    /**
     * Package-private; callers outside the package set timeouts through builder(timeouts,
     * connections).
     */
    HttpClientBuilder withTimeoutsProperties(TimeoutsConfig.Properties timeoutsProperties) {
        if (timeoutsProperties != null) {
            this.configurator.registerConfigurator(new ApacheTimeoutConfigurator(timeoutsProperties));
        }
        return this;
    }

    /**
     * Package-private like the timeouts setter, and reached the same way through the two-argument
     * factory.
     */
    HttpClientBuilder withConnectionsProperties(ConnectionsConfig.Properties connectionsProperties) {
        if (connectionsProperties != null) {
            this.configurator.registerConfigurator(new ApacheConnectionConfigurator(connectionsProperties));
        }
        return this;
    }

    /**
     * A null argument registers nothing (the configurator reads the properties unchecked).
     */
    public HttpClientBuilder withProxyProperties(ProxyConfig.Properties proxyProperties) {
        if (proxyProperties != null) {
            this.configurator.registerConfigurator(new ApacheProxyConfigurator(proxyProperties));
        }
        return this;
    }

    /**
     * As with proxy properties, a null argument registers nothing.
     */
    public HttpClientBuilder withRedirectProperties(RedirectConfig.Properties redirectProperties) {
        if (redirectProperties != null) {
            this.configurator.registerConfigurator(new ApacheRedirectConfigurator(redirectProperties));
        }
        return this;
    }


    /**
     * As with proxy properties, a null argument registers nothing.
     */
    public HttpClientBuilder withCookieProperties(CookieConfig.Properties cookieProperties) {
        if (cookieProperties != null) {
            this.configurator.registerConfigurator(new ApacheCookieConfigurator(cookieProperties));
        }
        return this;
    }

    public HttpClientBuilder withRequestEntityProcessing(RequestEntityProcessing type) {
        // Only stored: a null value is kept as given and passed on to
        // ApacheRequestEntityConfigurator in build().
        this.type = type;
        return this;
    }

    public HttpClientBuilder withJacksonFeature() {
        // Not guarded, so each call registers another Jackson configurator.
        this.configurator.registerConfigurator(new JacksonFeatureConfigurator());
        return this;
    }

    public HttpClientBuilder withLoggingFeature(String callerClass) {
        // A null caller class skips the logging feature entirely.
        if (callerClass != null) {
            this.configurator.registerConfigurator(new LoggingFeatureConfigurator(callerClass));
        }
        return this;
    }

    /**
     * Returns a builder with no timeout or connection settings registered.
     */
    @VisibleForTesting
    public static HttpClientBuilder builder() {
        return new HttpClientBuilder();
    }

    /**
     * Either argument may be null, and that setting is then not registered.
     */
    public static HttpClientBuilder builder(TimeoutsConfig.Properties timeoutsProperties,
                                            ConnectionsConfig.Properties connectionsProperties) {
        return new HttpClientBuilder()
                .withTimeoutsProperties(timeoutsProperties)
                .withConnectionsProperties(connectionsProperties);
    }

    public Client build() throws ConfigurationException {
        logger.info("Creating client");
        // Registered here rather than in withRequestEntityProcessing, so only the type held at
        // build time counts; each call to build() registers one more such configurator.
        this.configurator.registerConfigurator(new ApacheRequestEntityConfigurator(type));
        // Failures from the registered configurators surface as the declared
        // ConfigurationException.
        return configurator.build();
    }
}
