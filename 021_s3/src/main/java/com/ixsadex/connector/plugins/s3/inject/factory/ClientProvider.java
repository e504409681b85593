/*
 * Builds the S3 Client for the configured authentication type, choosing between a basic, a session
 * and an instance-credentials client. The Guice module binds Client to this provider in singleton
 * scope, so get() runs once per injector and every injection point shares that client. Failures
 * are logged and surface as runtime exceptions.
 */
package com.ixsadex.connector.plugins.s3.inject.factory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.s3.client.AwsBasicClient;
import com.ixsadex.connector.plugins.s3.client.AwsInstanceCredentialsClient;
import com.ixsadex.connector.plugins.s3.client.AwsSessionClient;
import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.S3ConfigHelper;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.AuthErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientProvider implements Provider<Client> {
  /**
   * Initialize logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ClientProvider.class);

  /**
   * Injected configuration, read on each get() call both for the auth type and for the properties
   * passed to the client constructor.
   */
  private final S3Config config;

  @Inject
  public ClientProvider(S3Config config) {
    this.config = config;
  }

  @Override
  public Client get() {
    try {
      final S3Config.Properties properties = config.properties();
      
      // The auth type is derived from the whole config, while only its properties reach the
      // client; a type not matched below falls to the default branch and throws.
      switch(S3ConfigHelper.authType(config)) {
        case AWS_BASIC:
          logger.debug("Building AwsBasicClient client with retryCount of {}", properties.requestConfig().retryCount());
          return new AwsBasicClient(properties);
        case AWS_SESSION:
          logger.debug("Building AwsSessionClient with retryCount of {}", properties.requestConfig().retryCount());
          return new AwsSessionClient(properties);
        case AWS_INSTANCE_CREDENTIALS:
          logger.debug("Building AwsInstanceCredentialsClient");
          return new AwsInstanceCredentialsClient(properties);
        default:
          logger.error("Unknown authentication type detected for S3 configuration");
          throw S3ExceptionBuilder.builder()
              .message("Unknown authentication type")
              .errorCode(AuthErrorCode.UNKNOWN)
              .buildRuntimeException();
      }
    } catch (RuntimeException e) {
      logger.error("Failed to create S3 client", e);
      // Runtime exceptions are rethrown unchanged so callers see the original type.
      throw e;
    } catch (Exception e) {
      logger.error("Unexpected error creating S3 client", e);
      // Any other Exception is wrapped with its message appended and kept as the cause.
      throw S3ExceptionBuilder.builder()
          .message("Unexpected error during client creation: " + e.getMessage())
          .errorCode(AuthErrorCode.UNKNOWN)
          .throwable(e)
          .buildRuntimeException();
    }
  }
}
