/*
 * Resolves the connection and data timeouts once at construction and serves them as plain ints,
 * falling back to fixed defaults when the configuration lacks them.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.connection.ConnectionProperties;

import java.util.Optional;

public class ConnectionConfigWrapper {

    /**
     * Defaults are in milliseconds: 30000 for connecting and 60000 for data transfer.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 30000;
    private static final int DEFAULT_DATA_TIMEOUT_MS = 60000;
    private final int connectionTimeout;
    private final int dataTimeout;


    @Inject
    public ConnectionConfigWrapper(FtpConfig configuration) {
        // Each timeout falls back on its own: a null properties object or connection section
        // yields the default, so one timeout may come from config while the other does not.
        this.connectionTimeout = Optional.ofNullable(configuration.properties())
                                         .map(FtpConfig.Properties::connection)
                                         .map(ConnectionProperties::connectionTimeout)
                                         .orElse(DEFAULT_CONNECTION_TIMEOUT_MS);

        this.dataTimeout = Optional.ofNullable(configuration.properties())
                                   .map(FtpConfig.Properties::connection)
                                   .map(ConnectionProperties::dataTimeout)
                                   .orElse(DEFAULT_DATA_TIMEOUT_MS);
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int dataTimeout() {
        return dataTimeout;
    }
}
