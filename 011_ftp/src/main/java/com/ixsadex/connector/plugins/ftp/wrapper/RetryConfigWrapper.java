/*
 * Derives retry settings from the optional retry section. The count and the maximum delay come
 * from config with defaults, while the initial delay, backoff multiplier and randomization factor
 * are fixed constants. Every level of the lookup chain, including the FtpConfig itself, is
 * null-checked.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.RetryProperties;

import java.util.Optional;

import javax.inject.Inject;

public class RetryConfigWrapper {

    private final int retryCount;
    private final long initialDelayMs;
    private final long maxDelayMs;
    private final double backoffMultiplier;
    private final double randomizationFactor;

    @Inject
    public RetryConfigWrapper(FtpConfig configuration) {

        final var retryProperties = Optional.ofNullable(configuration)
                                              .map(FtpConfig::properties)
                                              .map(FtpConfig.Properties::retryProperties)
                                              .orElse(null);

        // Defaults are 3 retries and a 60000 ms ceiling when the section or the value is absent.
        this.retryCount = Optional.ofNullable(retryProperties)
                                  .map(RetryProperties::retryCount)
                                  .orElse(3);

        this.maxDelayMs = Optional.ofNullable(retryProperties)
                                  .map(RetryProperties::maxDelayTime)
                                  .orElse(60000);

        // These are not configurable: a 1000 ms start, doubling, and a 0.5 randomization factor.
        this.initialDelayMs = 1000;
        this.backoffMultiplier = 2.0;
        this.randomizationFactor = 0.5;
    }

    /**
     * A configured count of 0 or less turns retries off.
     */
    public boolean isRetryEnabled() {
        return retryCount > 0;
    }

    public int maxRetries() {
        return retryCount;
    }

    public long initialDelayMs() {
        return initialDelayMs;
    }

    public long maxDelayMs() {
        return maxDelayMs;
    }

    public double backoffMultiplier() {
        return backoffMultiplier;
    }

    public double randomizationFactor() {
        return randomizationFactor;
    }

}
