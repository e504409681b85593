/*
 * Validates the LDAP ACLs connector configuration by checking that some credentials are present
 * and then trying a real login with each kind that is configured. Azure AD is probed with an HTTP
 * request to Microsoft Graph, and LDAP by opening a component built from a reduced connection
 * config. Each check records its problem as a ValidationError in one shared set instead of
 * throwing, so a single run reports all failures together. The Azure and LDAP checks do not depend
 * on each other's outcome.
 */
package com.ixsadex.connector.plugins.ldapacls.validator;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.config.LDAPConfig;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapExportMain;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADClient;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureAdClientConfig;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.stats.ExportStats;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAclsValidator implements ValidationComponent {

    private static final Logger logger = LoggerFactory.getLogger(LdapAclsValidator.class);
    /**
     * Injected configuration that every check below reads; validateConfig keeps no other state.
     */
    private final LdapAclsConfig config;

    @Inject
    public LdapAclsValidator(LdapAclsConfig config) {
        this.config = config;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        logger.info("Validating ldap acls connector configuration...");
        Set<ValidationError> errors = new HashSet<>();

        // Either LDAP or Azure credentials (or both) must be set.
        // Each set that is given is tried; a failed login fails validation.
        boolean ldapCredsSpecified = !Strings.isNullOrEmpty(config.properties().loginUserPrincipal()) &&
                !Strings.isNullOrEmpty(config.properties().loginPassword());
        boolean azureCredsSpecified = !Strings.isNullOrEmpty(config.properties().azureProperties().clientId()) &&
                !Strings.isNullOrEmpty(config.properties().azureProperties().clientSecret());

        // This error is filed under loginUserPrincipal, although either credential set would
        // satisfy it; the checks that follow still run.
        if (!ldapCredsSpecified && !azureCredsSpecified) {
            errors.add(new ValidationError("loginUserPrincipal", "", "value-required", "" +
                    "You must either specify LDAP credentials, Azure credentials, or both."));
        }

        // The login is tried whenever clientId is non-blank, even if clientSecret is empty. A
        // clientId of " " counts as present in the check above (isNullOrEmpty) but blank here
        // (isNotBlank), so no login is tried for it.
        if (StringUtils.isNotBlank(config.properties().azureProperties().clientId())) {

            // try-with-resources closes the HTTP client after the probe; exceptions from building
            // or closing the client reach the same catch.
            try (CloseableHttpClient client = LdapExportMain.buildClient(config)) {
                AzureAdClientConfig azureClientConfig = new AzureAdClientConfig(
                        config.properties().azureProperties().tenantId(),
                        config.properties().azureProperties().clientId(),
                        config.properties().azureProperties().clientSecret(),
                        config.properties().azureProperties().bearerTokenExpiryMs(),
                        0,
                        0L);
                AzureADClient azureClient = new AzureADClient(client, azureClientConfig, new ExportStats());
                // One request to the Graph v1.0 root serves as the login probe; its response is
                // ignored, and only an exception marks failure.
                azureClient.fetchUrl("https://graph.microsoft.com/v1.0");

            } catch (Exception e) {
                // The message names the clientId but not the secret; it is both logged and
                // returned in the result.
                String errorMessage = String.format("Could not log-in to Azure Active Directory server. ClientId: %s, message: %s.",
                        config.properties().azureProperties().clientId(),
                        e.getMessage());
                logger.error(errorMessage, e);
                errors.add(new ValidationError("clientId, clientSecret", "", "login-failed", errorMessage));
            }
        }

        // As with Azure, the probe runs whenever the principal is non-blank, whatever the password
        // holds.
        if (StringUtils.isNotBlank(config.properties().loginUserPrincipal())) {
            // Only host, port, principal and password are carried over into this connection config.
            LDAPConfig ldapConfig = new LDAPConfig();
            LDAPConfig.Properties props = new LDAPConfig.Properties();
            props.setLdapHost(config.properties().ldapHost())
                    .setLdapPort(config.properties().ldapPort())
                    .setUserPrincipal(config.properties().loginUserPrincipal())
                    .setPassword(config.properties().loginPassword());
            ldapConfig.setActiveDirectoryLdapSettings(props);

            // Only open is called. The component is closed afterwards, and exceptions from
            // construction, open or close all become a login-failed error.
            try (LdapComponent ldapComponent = new UnboundidLdapComponent(ldapConfig,
                    new UnboundLDAPConnectionProvider(ldapConfig))) {
                ldapComponent.open();
            } catch (Exception e) {
                // The message echoes host, port and principal to show which target failed; the
                // password is left out.
                String errorMessage = String.format("Could not log-in to Active Directory server. Host: %s, port: %s, principal: %s, " +
                        "message: %s.", config.properties().ldapHost(),
                        config.properties().ldapPort(),
                        config.properties().loginUserPrincipal(),
                        e.getMessage());
                logger.error(errorMessage, e);
                errors.add(new ValidationError("loginUserPrincipal, loginPassword", "", "login-failed", errorMessage));
            }
        }

        // The result is built for this same config and carries every error collected by the checks
        // above.
        return ConnectorConfigValidationResult.builder(config)
                .withErrors(errors)
                .build();
    }
}
