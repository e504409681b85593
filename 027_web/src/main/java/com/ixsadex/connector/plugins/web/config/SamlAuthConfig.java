package com.ixsadex.connector.plugins.web.config;

/**
 * One page of a SAML/smart form login: its URL (action), the session TTL, the password and the
 * form parameters, as for a form login. HttpCredentialMapper moves the URL to loginUrl.
 */
public interface SamlAuthConfig extends FormAuthConfig {
}
