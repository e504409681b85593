package com.ixsadex.connector.plugins.s3.client;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.S3ConfigHelper;
import com.ixsadex.connector.plugins.s3.config.S3ProxyConfig;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Interface for AWS S3 client operations.
 * Provides a common contract for different types of S3 client implementations.
 */
public interface Client {
    /**
     * An interface field is implicitly public static final, so this logger is shared by every
     * implementation.
     */
    Logger logger = LoggerFactory.getLogger(Client.class);

    /**
     * Returns the underlying S3Client instance.
     *
     * @return the configured S3Client instance
     */
    S3Client get();

    /**
     * Closes the client and releases any resources.
     */
    void close();

    /**
     * Creates an HTTP client builder with proxy configuration.
     */
    default SdkHttpClient.Builder<ApacheHttpClient.Builder> createHttpClientBuilder(S3ProxyConfig s3ProxyConfig) {
        // URI.create throws IllegalArgumentException for a malformed endpoint and
        // NullPointerException for a null one; callers wrap both as PROXY_CONFIGURATION_ERROR.
        var proxyConfig = ProxyConfiguration.builder()
                .endpoint(URI.create(s3ProxyConfig.proxyEndpoint()))
                .username(s3ProxyConfig.proxyUsername())
                .password(s3ProxyConfig.proxyPassword())
                .build();

        // This returns an unbuilt builder; the S3ClientBuilder builds the HTTP client and owns it.
        return ApacheHttpClient.builder().proxyConfiguration(proxyConfig);
    }

    /**
     * Creates a default S3Client with the specified properties and credentials.
     *
     * @param properties the S3 configuration properties
     * @param awsCredentials the AWS credentials
     * @return the configured S3Client instance
     * @throws RuntimeException if client creation fails
     */
    default S3Client createClient(S3Config.Properties properties, AwsCredentials awsCredentials) {
        try {
            var awsRegion = Region.of(properties.application().region());

            // numRetries counts retries after the first attempt: a retryCount of 3 allows up to 4
            // attempts per request.
            var retryPolicy = RetryPolicy.builder()
                    .numRetries(properties.requestConfig().retryCount())
                    .build();

            var clientOverrideConfiguration = ClientOverrideConfiguration.builder()
                    .retryPolicy(retryPolicy)
                    .build();

            S3ClientBuilder clientBuilder = S3Client.builder()
                    .region(awsRegion)
                    .overrideConfiguration(clientOverrideConfiguration)
                    .credentialsProvider(StaticCredentialsProvider.create(awsCredentials));

            // The proxy is applied only when useProxy approves the proxy config; otherwise the
            // SDK's default HTTP client is used.
            if (S3ConfigHelper.useProxy(properties.proxyConfig())) {
                try {
                    clientBuilder.httpClientBuilder(createHttpClientBuilder(properties.proxyConfig()));
                } catch (Exception e) {
                    logger.error("Failed to configure proxy", e);
                    throw S3ExceptionBuilder.builder()
                            .message("Failed to configure proxy: " + e.getMessage())
                            .errorCode(AuthErrorCode.PROXY_CONFIGURATION_ERROR)
                            .throwable(e)
                            .buildRuntimeException();
                }
            }

            return clientBuilder.build();
        } catch (RuntimeException e) {
            throw e; // Re-throw runtime exceptions as-is
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method only ever throws unchecked exceptions.
            throw new RuntimeException("Failed to create S3 client: " + e.getMessage(), e);
        }
    }
}
