/*
 * Maps the configured cookie policy name onto an Apache cookie spec name and stores it in the
 * request settings of the context. The name must match a CookieConfig.Policies constant exactly,
 * since Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
 * for null.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.components.httpclient.config.CookieConfig;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

import java.util.Map;

public class ApacheCookieConfigurator implements Configurator<ApacheConfiguratorContext> {

    /**
     * Used for any Policies constant that has no entry in the mapping below.
     */
    private static final String DEFAULT_COOKIE_SPEC = "ignoreCookies";

    private static final Map<CookieConfig.Policies, String> COOKIE_POLICY_MAPPING = ImmutableMap.<CookieConfig.Policies, String>builder()
            .put(CookieConfig.Policies.IGNORE, "ignoreCookies")
            .put(CookieConfig.Policies.DEFAULT, "default")
            .build();

    private final CookieConfig.Properties properties;

    public ApacheCookieConfigurator(final CookieConfig.Properties properties) {

        this.properties = properties;
    }

    @Override
    public void configure(final ApacheConfiguratorContext context) {
        // Example: the policy "DEFAULT" resolves to the constant DEFAULT and then to the spec
        // "default".
        final String policy = COOKIE_POLICY_MAPPING.get(CookieConfig.Policies.valueOf(properties.policy()));

        context.getRequestConfig().setCookieSpec(policy == null ? DEFAULT_COOKIE_SPEC : policy);
    }
}
