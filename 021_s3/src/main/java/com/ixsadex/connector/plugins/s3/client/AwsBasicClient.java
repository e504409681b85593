package com.ixsadex.connector.plugins.s3.client;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.auth.AwsBasicAuthenticationConfig;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;

/**
 * AWS S3 client implementation using basic credentials (access key + secret key).
 * This class extends AbstractAwsClient to provide basic authentication functionality.
 */
public class AwsBasicClient extends AbstractAwsClient {

    /**
     * Constructs a new AwsBasicClient with the specified S3 configuration properties.
     *
     * @param properties the S3 configuration properties containing basic auth credentials
     */
    public AwsBasicClient(S3Config.Properties properties) {
        // createCredentials runs before the super constructor, which is why it is static; its
        // validation errors are thrown before any S3Client is built.
        super(properties, createCredentials(properties));
    }

    /**
     * Creates AWS credentials from the basic auth configuration.
     */
    private static AwsCredentials createCredentials(S3Config.Properties properties) {
        // Only the basic-auth section is read; a null section is rejected by validateCredentials.
        var basicAuthConfig = properties.authenticationConfig().awsBasicAuthConfig();
        validateCredentials(basicAuthConfig);
        return AwsBasicCredentials.create(
                basicAuthConfig.accessKey(),
                basicAuthConfig.secretKey()
        );
    }

    /**
     * Validates the basic auth configuration.
     */
    private static void validateCredentials(AwsBasicAuthenticationConfig basicAuthConfig) {
        // Checks run in order: config, access key, secret key. The first failure throws
        // INVALID_CREDENTIALS.
        if (basicAuthConfig == null) {
            throw S3ExceptionBuilder.builder()
                    .message("Basic authentication configuration is null")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
        
        // Whitespace-only values are rejected through trim, but accepted values are passed on
        // untrimmed.
        if (basicAuthConfig.accessKey() == null || basicAuthConfig.accessKey().trim().isEmpty()) {
            throw S3ExceptionBuilder.builder()
                    .message("AWS access key cannot be null or empty")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
        
        if (basicAuthConfig.secretKey() == null || basicAuthConfig.secretKey().trim().isEmpty()) {
            throw S3ExceptionBuilder.builder()
                    .message("AWS secret key cannot be null or empty")
                    .errorCode(AuthErrorCode.INVALID_CREDENTIALS)
                    .buildRuntimeException();
        }
    }

    @Override
    protected String getClientType() {
        // This and getCredentialsType are called from the super constructor, so they return
        // constants.
        return "AWS Basic client";
    }

    @Override
    protected String getCredentialsType() {
        return "basic credentials";
    }
}
