package com.ixsadex.connector.plugins.smb.validation;

import com.ixsadex.connector.plugins.smb.clients.DiskShareConnectionPool;
import com.ixsadex.connector.plugins.smb.config.SharedProperties;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is dedicated to validate the plugin
 * configurations and setting before the plugin
 * starts working on a job.
 *
 * By default it includes the validations of
 * the configurations and the shares.
 *
 */
public class ConfigurationValidator implements ValidationComponent {

    private final static Logger logger = LoggerFactory.getLogger(ConfigurationValidator.class);

    private final WindowsShareConfig config;

    private final DiskShareConnectionPool connection;

    @Inject
    public ConfigurationValidator(
            WindowsShareConfig config,
            DiskShareConnectionPool connection
    ) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        // The share connection is tried only when the static check passes, because orElseGet runs
        // its supplier lazily. Otherwise an empty share list would make shares.get(0) throw. A
        // success result is built only when both checks return empty.
        return validateStaticConfig()
                .orElseGet(() -> validateShareConnection()
                        .orElseGet(() -> buildResult().build()));
    }

    /**
     * Performs a basic validation of the configuration provided in the
     * wizard. This is basically check if fields are not empty.
     *
     * @return An Optional instance with the corresponding
     * {@link ConnectorConfigValidationResult}.
     */
    private Optional<ConnectorConfigValidationResult> validateStaticConfig() {
        final List<SharedProperties> shares = config.properties().server().shares();

        // An empty share list is the only static failure; the server name and share names are not
        // checked here.
        if (shares.isEmpty()) {
            ValidationError error = new ValidationError("shared-properties", null, "value-required");
            return Optional.of(withErrors(error));
        }

        return Optional.empty();
    }

    /**
     * Validates the connection parameters provided by obtaining
     * the disk share of the first configured share through the
     * connection component, which is closed afterwards.
     *
     * @return An Optional instance with the corresponding
     * {@link ConnectorConfigValidationResult}.
     */
    private Optional<ConnectorConfigValidationResult> validateShareConnection() {
        final String server = config.properties().server().serverName();

        final List<SharedProperties> shares = config.properties().server().shares();

        try {
            // Only the first configured share is tried. The list is non-empty because
            // validateStaticConfig ran first.
            URIMetadata uriMetadata = URIMetadata.builder()
                    .share(shares.get(0).shareName())
                    .server(server)
                    .build();

            // The returned disk share is not used; getting it without an SmbException counts as a
            // working connection.
            connection.getDiskShare(uriMetadata);
        } catch (SmbException e) {
            logger.error("Unable to connect to the share", e);
            // The empty field name ties the error to no single form field, and the SMB message is
            // appended for the user.
            ValidationError error = new ValidationError("", null, "connection-error",
                    String.format("Unable to connect to the share - %s", e.getMessage()));
            return  Optional.of(withErrors(error));
        } finally {
            // This runs on success and on failure alike. Exceptions other than SmbException are
            // not caught, so they propagate after the close.
            connection.close();
        }

        return Optional.empty();
    }

    private ConnectorConfigValidationResult withErrors(ValidationError error) {
        return buildResult().withErrors(error).build();
    }

    private ConnectorConfigValidationResult.Builder buildResult() {
        return ConnectorConfigValidationResult.builder(config);
    }
}
