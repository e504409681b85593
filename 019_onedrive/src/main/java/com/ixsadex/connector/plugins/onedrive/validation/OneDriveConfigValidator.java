/*
 * Validates the connector settings with three checks in order: a token can be obtained, the users
 * filter has fewer than 10 entries, and the listed users' drives can be read. A check returns an
 * empty Optional when it has nothing to report. The first check that returns a result stops the
 * chain; if none does, the result is built from the config with no errors.
 */
package com.ixsadex.connector.plugins.onedrive.validation;

import com.ixsadex.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDriveConfigValidator implements ValidationComponent {

    private final static Logger logger = LoggerFactory.getLogger(OneDriveConfigValidator.class);

    private final OneDriveConfig config;
    private final OneDriveClient oneDriveClient;
    private final OAuthProvider oAuthProvider;

    @Inject
    public OneDriveConfigValidator(OneDriveConfig config, OneDriveClient oneDriveClient,
                                   OAuthProvider oAuthProvider) {
        this.config = config;
        this.oneDriveClient = oneDriveClient;
        this.oAuthProvider = oAuthProvider;
    }

    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        // orElseGet runs each later check only after the earlier one comes back empty, so no user
        // drives are probed after a credential failure. The validationContext argument is not
        // used.
        return validateCredentials()
            .orElseGet(
                () -> validateFilters()
                    .orElseGet(
                        () -> validateAccess()
                            .orElseGet(this::buildResult)));
    }

    private Optional<ConnectorConfigValidationResult> validateCredentials() {
        final OAuthResponse response = oAuthProvider.get();
        if (!response.isCorrect()) {
            // The error reports the tenant identifier as the value and the message of the token
            // exception as the reason.
            ValidationError error = new ValidationError("credentials", config.properties().tenantIdentifier(),
                    response.getException().getMessage());
            return Optional.of(error)
                .map(this::buildResult);
        }
        return Optional.empty();
    }

    private Optional<ConnectorConfigValidationResult> validateFilters() {
        if (config.properties().usersFilter() != null && !config.properties().usersFilter().isEmpty()) {
            // With 10 or more UPNs the chain stops here with this result, so validateAccess never
            // probes them. With 9 UPNs, each one is probed in turn.
            if (config.properties().usersFilter().size() >= 10) {
                ValidationError error = new ValidationError("usersFilter", config.properties().usersFilter(), null,
                        "Too many UPNs to validate, skipping validation");
                return Optional.of(error)
                    .map(this::buildResult);
            }
        } else {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private Optional<ConnectorConfigValidationResult> validateAccess()  {
        if (config.properties().usersFilter() == null) {
            return Optional.empty();
        }
        // Each UPN costs one drive request. A UPN counts as invalid when fetching its first drive
        // throws anything; the error is logged, not propagated.
        List<String> invalidUPNs = config.properties().usersFilter().stream().filter(upn -> {
            try {
                oneDriveClient.getUserDrives(upn).next();
                return false;
            } catch (Exception e) {
                logger.error("Error while getting user drives [{}]", upn, e);
                return true;
            }
        }).collect(Collectors.toList());

        // Only a filter in which every UPN failed is reported. With 3 UPNs and 2 failures, no
        // error is returned and the failures appear only in the log. An empty filter passes.
        if (invalidUPNs.isEmpty()) {
            return Optional.empty();
        } else if (invalidUPNs.size() == config.properties().usersFilter().size()) {
            ValidationError error = new ValidationError("Users filter", config.properties().usersFilter(),
                "The user principal names (UPNs) set are invalid");
            return Optional.of(error).map(this::buildResult);
        }
        return Optional.empty();
    }

    /**
     * Used as a Function on a single error, and also as the final Supplier in validateConfig,
     * where it runs with no arguments and builds a result with no errors.
     */
    private ConnectorConfigValidationResult buildResult(ValidationError... errors) {
        return ConnectorConfigValidationResult.builder(config)
            .withErrors(errors)
            .build();
    }
}
