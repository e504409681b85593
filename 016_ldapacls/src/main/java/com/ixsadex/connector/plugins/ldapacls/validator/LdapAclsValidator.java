/*
 * Checks the connector settings by trying them. It first requires a complete LDAP or Azure
 * credential pair. When a client id is set, it fetches the configured Graph service root through
 * the injected Azure client, and when a login principal is set, it opens and closes an LDAP
 * component built from the same configuration. Each failed check adds to one error set instead of
 * stopping, so one result can report several problems, and the result is built even when the set
 * is empty.
 */
package com.ixsadex.connector.plugins.ldapacls.validator;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.config.LDAPConfig;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADClient;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAclsValidator implements ValidationComponent {
	private static final Logger logger = LoggerFactory.getLogger(LdapAclsValidator.class);
	private final LdapAclsConfig config;
	private final AzureADClient azureClient;

	@Inject
	public LdapAclsValidator(LdapAclsConfig config, AzureADClient azureClient) {
		this.config = config;
		this.azureClient = azureClient;
	}

	@Override
	public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
		logger.info("Validating ldap acls connector configuration...");
		Set<ValidationError> errors = new HashSet<>();

		// At least one of the LDAP credentials set or Azure credentials set must be filled in
			boolean ldapCredsSpecified = !(Strings.isNullOrEmpty(this.config.properties().loginUserPrincipal())
				|| Strings.isNullOrEmpty(this.config.properties().loginPassword()));
			boolean azureCredsSpecified = !(Strings.isNullOrEmpty(this.config.properties().azureProperties().clientId())
					|| Strings.isNullOrEmpty(this.config.properties().azureProperties().clientSecret()));
		// A pair counts only when both parts are non-empty, so a principal without a password or a
		// client id without a secret does not satisfy this check. Whitespace-only values still
		// count as filled in here.
		if (!ldapCredsSpecified && !azureCredsSpecified) {
			errors.add(new ValidationError("loginUserPrincipal", "", "value-required", "You must either specify LDAP credentials, Azure credentials, or both."));
		}

		// 1) Attempt to fetch data from the Graph API with the Azure credentials
		if (StringUtils.isNotBlank(this.config.properties().azureProperties().clientId())) {
			// This runs whenever the client id is non-blank, even with an empty secret, so a
			// missing secret can show up twice: once from the pair check above and, if the fetch
			// fails, again here.
			try {
				this.azureClient.fetchUrl(this.config.properties().azureProperties().graphServiceRoot());
			} catch (Exception e) {
				String errorMessage = String.format("Could not log-in to Azure Active Directory server. ClientId: %s, message: %s.",
						this.config.properties().azureProperties().clientId(),
						e.getMessage());
				logger.error(errorMessage, e);
				errors.add(new ValidationError("clientId, clientSecret", "", "login-failed", errorMessage));
			}
		}

		// 2) Attempt to open an LDAP connection with the LDAP credentials
		if (StringUtils.isNotBlank(this.config.properties().loginUserPrincipal())) {
			LDAPConfig ldapConfig = new LDAPConfig();
			LDAPConfig.Properties props = new LDAPConfig.Properties();
			props.setLdapHost(this.config.properties().ldapHost())
				.setUserPrincipal(this.config.properties().loginUserPrincipal())
				.setPassword(this.config.properties().loginPassword());
			ldapConfig.setActiveDirectoryLdapSettings(props);
			// Try-with-resources closes the component whether open succeeds or throws, and any
			// exception from building or opening it becomes a login-failed error rather than
			// escaping validation.
			try (LdapComponent ldapComponent = new UnboundidLdapComponent(config, new UnboundLDAPConnectionProvider(config))) {
				ldapComponent.open();
			} catch (Exception e) {
				// The message names host, port and principal with the exception text, but not the
				// password.
				String errorMessage = String.format("Could not log-in to Active Directory server. Host: %s, port: %s, principal: %s, message: %s.",
						this.config.properties().ldapHost(),
						this.config.properties().ldapPort(),
						this.config.properties().loginUserPrincipal(),
						e.getMessage());
				logger.error(errorMessage, e);
				errors.add(new ValidationError("loginUserPrincipal, loginPassword", "", "login-failed", errorMessage));
			}
		}


		return ConnectorConfigValidationResult.builder(this.config)
			.withErrors(errors)
			.build();
	}
}
