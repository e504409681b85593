/*
 * Builds the crawler's login credentials from the authentication configuration and sorts them by
 * kind. The constructor maps each basic, digest, form, smart-form and NTLM entry into an
 * HttpCredential and records which kinds occur. It creates a FormLogins or SmartFormLogins helper
 * only when a credential of that kind exists. Callers should check hasFormLogins or
 * hasSmartFormLogins first, since the matching getter returns null otherwise.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.CrawlAuthenticationConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.util.ArrayList;
import java.util.List;

public class CredentialsWrapper {

  /**
   * Holds credentials in config order: all basic, then digest, form, smart-form and NTLM.
   * getCredentials hands out this same mutable list.
   */
  private final ArrayList<HttpCredential> credentials;

  private boolean hasHttpLogins;

  private boolean hasFormLogins;

  private boolean hasSmartFormLogins;

  private FormLogins formLogins;

  private SmartFormLogins smartFormLogins;

  public List<HttpCredential> getCredentials() {
    return credentials;
  }

  @Inject
  public CredentialsWrapper(final WebConfig config, final WebCookieStore cookieStore) {
    final CrawlAuthenticationConfig authentication = config.properties().crawlAuthenticationConfig();
    credentials = new ArrayList<>();
    authentication.basicAuth().stream().map(auth -> HttpCredentialMapper.mapBasic(auth._data())).forEach(credentials::add);
    authentication.digestAuth().stream().map(auth -> HttpCredentialMapper.mapDigest(auth._data())).forEach(credentials::add);
    authentication.formAuth().stream().map(auth -> HttpCredentialMapper.mapForm(auth._data())).forEach(credentials::add);
    authentication.samlAuth().stream().map(auth -> HttpCredentialMapper.mapSaml(auth._data())).forEach(credentials::add);
    authentication.ntlmAuth().stream().map(auth -> HttpCredentialMapper.mapNtlm(auth._data())).forEach(credentials::add);
    // Both helpers receive the full array of every kind; FormLogins keeps only the form-type ones
    // itself.
    final HttpCredential[] creds = credentials.toArray(new HttpCredential[0]);
    for (HttpCredential credential : credentials) {
      if (credential.getType().equalsIgnoreCase(HttpCredential.FORM_TYPE)) {
        hasFormLogins = true;
      } else if (credential.getType().equalsIgnoreCase(HttpCredential.SAML_TYPE)) {
        hasSmartFormLogins = true;
      } else {
        hasHttpLogins = true;
      }
    }
    if (hasFormLogins()) {
      formLogins = new FormLogins(creds, cookieStore, config.diagnosticLogging());
    }
    if (hasSmartFormLogins()) {
      smartFormLogins = new SmartFormLogins(creds, config.diagnosticLogging(), false);
    }
  }

  public boolean hasHttpLogins() {
    return hasHttpLogins;
  }

  public boolean hasFormLogins() {
    return hasFormLogins;
  }

  public boolean hasSmartFormLogins() {
    return hasSmartFormLogins;
  }

  public FormLogins getFormLogins() {
    return formLogins;
  }

  public SmartFormLogins getSmartFormLogins() {
    return smartFormLogins;
  }
}
