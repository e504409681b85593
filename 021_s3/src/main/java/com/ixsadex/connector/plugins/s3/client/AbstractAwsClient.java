/*
 * Builds and holds one S3Client for key-based subclasses. The constructor hands the given
 * credentials to the Client interface's createClient, which applies the region, the retry count
 * and an optional proxy. Any runtime failure goes to handleRuntimeException, which maps it to an
 * S3 exception with an AuthErrorCode and throws. Subclasses supply only the credentials and two
 * labels used in log and error text. Callers share the client through get and release it with
 * close.
 */
package com.ixsadex.connector.plugins.s3.client;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.S3RuntimeException;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Abstract base class for AWS S3 client implementations.
 * Provides common functionality for creating and managing S3 clients
 * with different credential types.
 */
public abstract class AbstractAwsClient implements Client {
    private static final Logger logger = LoggerFactory.getLogger(AbstractAwsClient.class);

    protected final S3Client client;

    /**
     * Constructs a new AbstractAwsClient with the specified properties and credentials.
     *
     * @param properties the S3 configuration properties
     * @param awsCredentials the AWS credentials to use for authentication
     */
    protected AbstractAwsClient(S3Config.Properties properties, AwsCredentials awsCredentials) {
        // A local is needed because the final field may be assigned only once, after the try
        // block. Every catch path throws, so the assignment below is reached only with a built
        // client.
        S3Client tempClient = null;
        try {
            tempClient = createClient(properties, awsCredentials);
            // getClientType runs during super construction, before subclass fields are set, so
            // overrides must not depend on instance fields.
            logger.info("Successfully initialized {} for region: {}", 
                getClientType(), properties.application().region());
        } catch (RuntimeException e) {
            handleRuntimeException(e, properties);
        } catch (Exception e) {
            // Only checked exceptions reach this handler, since runtime ones are caught first.
            logger.error("Unexpected error during {} initialization", getClientType(), e);
            throw S3ExceptionBuilder.builder()
                    .message("Unexpected error during client initialization: " + e.getMessage())
                    .errorCode(AuthErrorCode.CLIENT_INITIALIZATION_FAILED)
                    .throwable(e)
                    .buildRuntimeException();
        }
        this.client = tempClient;
    }

    /**
     * Handles runtime exceptions during client initialization.
     */
    protected void handleRuntimeException(RuntimeException e, S3Config.Properties properties) {
        // Branch order sets the error code. S3RuntimeException is rethrown unchanged so it keeps
        // its own code, IllegalArgumentException becomes INVALID_REGION, SdkClientException
        // becomes CREDENTIALS_PROVIDER_ERROR, and anything else becomes
        // CLIENT_INITIALIZATION_FAILED. An override must also throw, or the client field would be
        // left null.
        if (e instanceof S3RuntimeException) {
            throw e;
        } else if (e instanceof IllegalArgumentException) {
            logger.error("Invalid region specified: {}", properties.application().region(), e);
            throw S3ExceptionBuilder.builder()
                    .message(String.format("Invalid AWS region specified: %s", properties.application().region()))
                    .errorCode(AuthErrorCode.INVALID_REGION)
                    .throwable(e)
                    .buildRuntimeException();
        } else if (e instanceof SdkClientException) {
            logger.error("Failed to initialize {}", getClientType(), e);
            throw S3ExceptionBuilder.builder()
                    .message(String.format("Failed to initialize AWS S3 client with %s: %s", 
                        getCredentialsType(), e.getMessage()))
                    .errorCode(AuthErrorCode.CREDENTIALS_PROVIDER_ERROR)
                    .throwable(e)
                    .buildRuntimeException();
        } else {
            logger.error("Failed to initialize {}", getClientType(), e);
            throw S3ExceptionBuilder.builder()
                    .message(String.format("Failed to initialize AWS S3 client with %s: %s", 
                        getCredentialsType(), e.getMessage()))
                    .errorCode(AuthErrorCode.CLIENT_INITIALIZATION_FAILED)
                    .throwable(e)
                    .buildRuntimeException();
        }
    }

    /**
     * Returns the type of client used for logging and error messages.
     */
    protected abstract String getClientType();

    /**
     * Returns the type of credentials used for logging and error messages.
     */
    protected abstract String getCredentialsType();

    @Override
    public S3Client get() {
        return client;
    }

    @Override
    public void close() {
        // Close errors are logged and swallowed, so close never throws.
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                logger.warn("Error closing S3 client", e);
            }
        }
    }
}
