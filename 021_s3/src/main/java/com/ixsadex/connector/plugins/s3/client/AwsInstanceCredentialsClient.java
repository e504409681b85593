/*
 * Builds an S3Client that takes credentials from the SDK's default provider chain instead of fixed
 * keys. It uses the configured region and, when the proxy config asks for it, a proxied Apache
 * HTTP client. Unlike the key-based clients, it implements Client directly and sets no retry
 * override. Construction failures are logged and rethrown as S3 exceptions carrying an
 * AuthErrorCode. get hands out the single client and close releases it.
 */
package com.ixsadex.connector.plugins.s3.client;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.S3ConfigHelper;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * AWS S3 client implementation using instance credentials.
 * This implementation uses the default credentials provider chain to
 * discover the credentials available in the runtime environment.
 */
public class AwsInstanceCredentialsClient implements Client {
    private static final Logger logger = LoggerFactory.getLogger(AwsInstanceCredentialsClient.class);

    /**
     * Final and assigned only on success; every failure path in the constructor throws, so a
     * constructed instance never holds null.
     */
    private final S3Client client;

    /**
     * Constructs a new AwsInstanceCredentialsClient with the specified S3 configuration properties.
     *
     * @param properties the S3 configuration properties
     */
    public AwsInstanceCredentialsClient(S3Config.Properties properties) {
        // Catch order sets the error code. IllegalArgumentException, for example from Region.of,
        // becomes INVALID_REGION, SdkClientException becomes CREDENTIALS_PROVIDER_ERROR, and
        // anything else becomes CLIENT_INITIALIZATION_FAILED. The exception built by the proxy
        // block below also lands in these handlers. Unless it is one of the first two types, it is
        // wrapped again as CLIENT_INITIALIZATION_FAILED, with the proxy error as its cause.
        try {
            this.client = createInstanceCredentialsClient(properties);
            logger.info("Successfully initialized AWS Instance Credentials client for region: {}",
                    properties.application().region());
        } catch (IllegalArgumentException e) {
            logger.error("Invalid region specified: {}", properties.application().region(), e);
            throw S3ExceptionBuilder.builder()
                    .message(String.format("Invalid AWS region specified: %s", properties.application().region()))
                    .errorCode(AuthErrorCode.INVALID_REGION)
                    .throwable(e)
                    .buildRuntimeException();
        } catch (SdkClientException e) {
            logger.error("Failed to initialize AWS Instance Credentials client", e);
            throw S3ExceptionBuilder.builder()
                    .message("Failed to initialize AWS S3 client with instance credentials: " + e.getMessage())
                    .errorCode(AuthErrorCode.CREDENTIALS_PROVIDER_ERROR)
                    .throwable(e)
                    .buildRuntimeException();
        } catch (Exception e) {
            logger.error("Unexpected error during AWS Instance Credentials client initialization", e);
            throw S3ExceptionBuilder.builder()
                    .message("Unexpected error during client initialization: " + e.getMessage())
                    .errorCode(AuthErrorCode.CLIENT_INITIALIZATION_FAILED)
                    .throwable(e)
                    .buildRuntimeException();
        }
    }

    /**
     * Creates an S3Client using instance credentials from the default credentials provider chain.
     */
    private S3Client createInstanceCredentialsClient(S3Config.Properties properties) {
        // The region string is used as given; a value that Region.of rejects surfaces through the
        // constructor's IllegalArgumentException handler.
        var awsRegion = Region.of(properties.application().region());

        S3ClientBuilder clientBuilder = S3Client.builder()
                .region(awsRegion)
                .credentialsProvider(DefaultCredentialsProvider.create());

        // Configure proxy if needed
        if (S3ConfigHelper.useProxy(properties.proxyConfig())) {
            try {
                // createHttpClientBuilder is the Client interface default, and it parses the proxy
                // endpoint with URI.create. A malformed endpoint therefore fails here and is
                // reported as PROXY_CONFIGURATION_ERROR.
                clientBuilder.httpClientBuilder(createHttpClientBuilder(properties.proxyConfig()));
                logger.debug("Proxy configuration applied for instance credentials client");
            } catch (Exception e) {
                logger.error("Failed to configure proxy for instance credentials client", e);
                throw S3ExceptionBuilder.builder()
                        .message("Failed to configure proxy: " + e.getMessage())
                        .errorCode(AuthErrorCode.PROXY_CONFIGURATION_ERROR)
                        .throwable(e)
                        .buildRuntimeException();
            }
        }

        return clientBuilder.build();
    }

    @Override
    public S3Client get() {
        return client;
    }

    @Override
    public void close() {
        // Close errors are logged at warn level and not rethrown, so close can run during cleanup
        // without masking another failure.
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                logger.warn("Error closing S3 client", e);
            }
        }
    }
}
