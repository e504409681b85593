/*
 * Resolves the host, port, protocol and SFTP trusted host key from configuration with defaults. It
 * derives a protocol enum and a URL string from them. The protocol is stored lowercase and is
 * turned back into ProtocolTypes on each protocolType call.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.ServerProperties;
import com.ixsadex.connector.plugins.ftp.config.SftpProperties;

import java.util.Optional;

public class ServerConfigWrapper {

    private final String hostname;
    private final int port;
    private final String protocol;
    private final String trustedHostKey;

    @Inject
    public ServerConfigWrapper(FtpConfig configuration) {

        // Defaults apply independently, so an empty server section yields the default host, port
        // 21 and protocol "ftp". Port 21 is used even when the protocol is SFTP.
        this.hostname = Optional.ofNullable(configuration.properties())
                                .map(FtpConfig.Properties::server)
                                .map(ServerProperties::host)
                                .orElse("127.0.0.1");

        this.port = Optional.ofNullable(configuration.properties())
                            .map(FtpConfig.Properties::server)
                            .map(ServerProperties::port)
                            .orElse(21);

        this.protocol = Optional.ofNullable(configuration.properties())
                                .map(FtpConfig.Properties::server)
                                .map(ServerProperties::protocols)
                                .map(String::toLowerCase)
                                .orElse("ftp");

        // Read from the sftp section rather than the server section; the value is stripped, or
        // null when absent.
        this.trustedHostKey = Optional.ofNullable(configuration.properties())
                                      .map(FtpConfig.Properties::sftp)
                                      .map(SftpProperties::trustedHostKey)
                                      .map(String::strip)
                                      .orElse(null);
    }

    public String hostname() {
        return hostname;
    }

    /**
     * "sftp" maps to SFTP and "unknown" to UNKNOWN. An unrecognised name such as "http" makes
     * create return null, so FTP is returned instead.
     */
    public ProtocolTypes protocolType() {
        final var type = ProtocolTypes.create(protocol);
        if (type != null) {
            return type;
        }
        return ProtocolTypes.FTP;
    }

    public int port() {
        return port;
    }

    public String protocol() {
        return protocol;
    }

    public String serverUrl() {
        return protocol + "://" + hostname + ":" + port;
    }

    public String trustedHostKey() {
        return trustedHostKey;
    }
}
