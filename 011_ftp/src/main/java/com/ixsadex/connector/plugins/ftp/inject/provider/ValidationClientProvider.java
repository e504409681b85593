/*
 * Supplies a ClientProvider whose retry settings report retries as disabled with a maximum of
 * zero. A validation check therefore makes a single attempt and reports the first failure.
 * Protocol selection and the factories are inherited unchanged from ClientProvider.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpsClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.SftpClientFactory;
import com.ixsadex.connector.plugins.ftp.wrapper.RetryConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

/**
 * Specialized ClientProvider for validation that disables retry functionality,
 * so that validation fails without retries.
 */
public class ValidationClientProvider extends ClientProvider {

  @Inject
  public ValidationClientProvider(
      ServerConfigWrapper serverWrapper,
      FtpClientFactory ftpFactory,
      FtpsClientFactory ftpsFactory,
      SftpClientFactory sftpFactory) {
    // The retry config comes from a static method because an instance method cannot be called
    // before super() completes.
    super(serverWrapper, createDisabledRetryConfig(), ftpFactory, ftpsFactory, sftpFactory);
  }

  private static RetryConfigWrapper createDisabledRetryConfig() {
    // An anonymous subclass answers each accessor with a constant instead of reading
    // configuration. The null argument only satisfies the parent constructor.
    return new RetryConfigWrapper(null) {
      @Override
      public boolean isRetryEnabled() {
        return false;
      }

      @Override
      public int maxRetries() {
        return 0;
      }

      // Provide safe defaults for other methods in case they're called
      @Override
      public long initialDelayMs() {
        return 1000;
      }

      @Override
      public long maxDelayMs() {
        return 60000;
      }

      @Override
      public double backoffMultiplier() {
        return 2.0;
      }

      @Override
      public double randomizationFactor() {
        return 0.5;
      }
    };
  }
}
