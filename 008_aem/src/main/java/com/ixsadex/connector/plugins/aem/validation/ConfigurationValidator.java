/*
 * Checks the AEM connector settings before use by rejecting configurations that combine login
 * credentials with OAuth tokens or that give both a refresh token and a JWT, then probing the
 * server with a query through AEMService. The first failing check ends validation and returns a
 * result carrying that single error; if all checks pass, the result has no errors.
 */
package com.ixsadex.connector.plugins.aem.validation;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.config.AEMConfig;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.data.AEMService;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationValidator implements ValidationComponent {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationValidator.class);
    private final AEMService aemService;
    private final AEMConfig config;
    private final ConfigWrapper configWrapper;

    @Inject
    public ConfigurationValidator(AEMConfig config, AEMService aemService) {
        this.config = config;
        this.configWrapper = new ConfigWrapper(config);
        this.aemService = aemService;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(config);
        // A username alongside any of the three OAuth values counts as two authentication options;
        // for example, a username plus an access token fails here.
        if (!StringUtils.isBlank(config.properties().authConfig().loginAuthentication().username())
                && (!StringUtils.isBlank(config.properties().authConfig().oAuth().accessToken())
                || !StringUtils.isBlank(config.properties().authConfig().oAuth().oAuthRefreshToken())
                || !StringUtils.isBlank(config.properties().authConfig().oAuth().jwtToken()))) {


            return builder.withErrors(new ValidationError("loginAuthentication",
                            null, "settings-error", "Please choose only one authentication option"))
                    .build();


        } else if (!StringUtils.isBlank(config.properties().authConfig().oAuth().oAuthRefreshToken())
                && !StringUtils.isBlank(config.properties().authConfig().oAuth().jwtToken())) {
            // Reached only when no username conflicts with a token; an access token with either
            // other value is allowed, but a refresh token and a JWT together are not.
            return builder.withErrors(new ValidationError("loginAuthentication",
                            null, "settings-error", "Please specify either Refresh Token or JWT Token"))
                    .build();
        }

        try {
            // The query only probes the URL and credentials, and its result is discarded; any
            // exception, not just a network failure, becomes a connection error.
            aemService.query(Map.of(), 0, 1);
        } catch (Exception e) {
            logger.error("Unable to access={}", config.properties().aemBaseUrl(), e);
            return builder.withErrors(new ValidationError("serverAccess",
                            null, "connection-error",
                            String.format("Unable to access the specified AEM server with the credentials provided, %s", e.getMessage())))
                    .build();
        }
        return builder.build();
    }


}
