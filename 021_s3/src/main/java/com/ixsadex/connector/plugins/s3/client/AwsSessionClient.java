/*
 * Supplies session credentials (access key, secret key and session token) to AbstractAwsClient,
 * which builds the S3Client. The credentials are read and validated in a static helper evaluated
 * as the super constructor argument. Bad config therefore fails before any client is built, and
 * its exception bypasses the base class's error mapping.
 */
package com.ixsadex.connector.plugins.s3.client;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.auth.AwsSessionAuthenticationConfig;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

/**
 * AWS S3 client implementation using session credentials (access key + secret key + session token).
 * This class extends AbstractAwsClient to provide session-based authentication functionality.
 */
public class AwsSessionClient extends AbstractAwsClient {

    /**
     * Constructs a new AwsSessionClient with the specified S3 configuration properties.
     *
     * @param properties the S3 configuration properties containing session auth credentials
     */
    public AwsSessionClient(S3Config.Properties properties) {
        super(properties, createCredentials(properties));
    }

    /**
     * Creates AWS credentials from the session auth configuration.
     */
    private static AwsCredentials createCredentials(S3Config.Properties properties) {
        // Only the session sub-config is read; basic-auth fields in the same authentication config
        // are ignored.
        var sessionAuthConfig = properties.authenticationConfig().awsSessionAuthenticationConfig();
        validateCredentials(sessionAuthConfig);
        return AwsSessionCredentials.create(
                sessionAuthConfig.accessKey(),
                sessionAuthConfig.secretKey(),
                sessionAuthConfig.sessionToken()
        );
    }

    /**
     * Validates the session auth configuration.
     */
    private static void validateCredentials(AwsSessionAuthenticationConfig sessionAuthConfig) {
        // Checks run in order and the first failure wins. trim makes whitespace-only values count
        // as empty, but the untrimmed values are what get passed on. For example, a secret key of
        // three spaces with a null token yields "AWS secret key cannot be null or empty", since
        // the secret is checked before the token.
        if (sessionAuthConfig == null) {
            throw S3ExceptionBuilder.builder()
                    .message("Session authentication configuration is null")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
        
        if (sessionAuthConfig.accessKey() == null || sessionAuthConfig.accessKey().trim().isEmpty()) {
            throw S3ExceptionBuilder.builder()
                    .message("AWS access key cannot be null or empty")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
        
        if (sessionAuthConfig.secretKey() == null || sessionAuthConfig.secretKey().trim().isEmpty()) {
            throw S3ExceptionBuilder.builder()
                    .message("AWS secret key cannot be null or empty")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
        
        if (sessionAuthConfig.sessionToken() == null || sessionAuthConfig.sessionToken().trim().isEmpty()) {
            throw S3ExceptionBuilder.builder()
                    .message("AWS session token cannot be null or empty")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
    }

    /**
     * Used in the base class log lines, such as "Successfully initialized AWS Session client for
     * region: ...".
     */
    @Override
    protected String getClientType() {
        return "AWS Session client";
    }

    /**
     * Fills the base class error text, giving for example "Failed to initialize AWS S3 client with
     * session credentials: " followed by the cause's message.
     */
    @Override
    protected String getCredentialsType() {
        return "session credentials";
    }
}
