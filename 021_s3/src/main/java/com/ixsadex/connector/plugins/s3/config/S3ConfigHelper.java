/*
 * Static checks over the S3 configuration that decide how the client connects: whether a proxy is
 * set up and which single authentication mode applies. Each auth check looks at one nested section
 * and returns false when that section is null, so authType can count how many sections are filled
 * in.
 */
package com.ixsadex.connector.plugins.s3.config;

import com.ixsadex.connector.plugins.s3.config.auth.AwsBasicAuthenticationConfig;
import com.ixsadex.connector.plugins.s3.config.auth.AwsInstanceCredentialsAuthConfig;
import com.ixsadex.connector.plugins.s3.config.auth.AwsSessionAuthenticationConfig;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class S3ConfigHelper {

    private S3ConfigHelper() {
    }

    /**
     * True only when all three proxy fields are non-null and not blank; an endpoint without a
     * username and password counts as no proxy.
     */
    public static boolean useProxy(S3ProxyConfig proxyConfig) {
        return StringUtils.isNoneBlank(proxyConfig.proxyEndpoint(),
                proxyConfig.proxyUsername(),
                proxyConfig.proxyPassword());
    }

    public static S3AuthenticationConfig.AuthType authType(S3Config s3Config) {
        final S3AuthenticationConfig authConfig = s3Config.properties().authenticationConfig();

        final boolean isInstance = isInstanceCredentialsAuth(authConfig);
        final boolean isSession = isSessionAuth(authConfig);
        final boolean isBasic = isBasicAuth(authConfig);

        // For example, basic keys set together with instance credentials true gives a count of 2,
        // so the result is UNKNOWN rather than either mode.
        final long count = Stream.of(isInstance, isSession, isBasic).filter(Boolean::booleanValue).count();

        // more than one configured authentication method is ambiguous
        if (count > 1) {
            return S3AuthenticationConfig.AuthType.UNKNOWN;
        }

        if (isBasic) {
            return S3AuthenticationConfig.AuthType.AWS_BASIC;
        }

        if (isSession) {
            return S3AuthenticationConfig.AuthType.AWS_SESSION;
        }

        if (isInstance) {
            return S3AuthenticationConfig.AuthType.AWS_INSTANCE_CREDENTIALS;
        }

        return S3AuthenticationConfig.AuthType.UNKNOWN;
    }


    /**
     * A null flag maps to an empty Optional and so reads as false, the same as a missing section.
     */
    public static boolean isInstanceCredentialsAuth(S3AuthenticationConfig authConfig) {
        return Optional.ofNullable(authConfig.awsInstanceCredentialsAuthConfig())
                .map(AwsInstanceCredentialsAuthConfig::instanceCredentials)
                .orElse(false);
    }

    /**
     * Only nulls are rejected, so empty strings still count as set; all three values, including
     * the session token, must be present.
     */
    public static boolean isSessionAuth(S3AuthenticationConfig authConfig) {
        return Optional.ofNullable(authConfig.awsSessionAuthenticationConfig())
                .map(config -> Stream.of(config.accessKey(), config.secretKey(), config.sessionToken())
                        .allMatch(Objects::nonNull)
                )
                .orElse(false);
    }

    public static boolean isBasicAuth(S3AuthenticationConfig authConfig) {
        return Optional.ofNullable(authConfig.awsBasicAuthConfig())
                .map(config -> Stream.of(config.accessKey(), config.secretKey())
                        .allMatch(Objects::nonNull)
                )
                .orElse(false);
    }
}
