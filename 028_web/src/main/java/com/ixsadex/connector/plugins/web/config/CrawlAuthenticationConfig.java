/*
 * Schema for how the crawler authenticates and how it behaves toward sites: cookie retention, one
 * list per authentication scheme, robots rules, proxy, certificate handling and an optional
 * access-token request. Each scheme list may hold several entries. Each entry type is its own
 * Model interface, nested here as an array. Properties appear in the sequence given by each
 * annotation's order value, 1 through 21.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface CrawlAuthenticationConfig extends Model {
  /**
   * Per its description, this flag matters only when no authentication is configured; once any
   * authentication is set up, it has no effect.
   */
  @SchemaAnnotations.Property(
      title = "Maintain Cookies for No-Auth Crawls",
      description = "If you are not using authentication, then by default cookies are not stored in between web requests (stateless). " +
          "If checked, cookies will be maintained between requests during the web crawl even when you are not using authentication. " +
          "If you are using authentication, this checkbox has no effect on the crawl and can be ignored.",
      order = 1,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean maintainCookies();

  /**
   * Basic entries use BasicAuthConfig. The Digest list below uses DigestAuthConfig, which adds no
   * fields, so both take the same host, port, realm, username and password.
   */
  @SchemaAnnotations.Property(
      title = "Basic Authentication",
      description = "Settings for Basic authentication",
      order = 2
  )
  @SchemaAnnotations.ArraySchema
  List<BasicAuthConfig> basicAuth();

  @SchemaAnnotations.Property(
      title = "Digest Authentication",
      description = "Settings for Digest authentication",
      order = 3
  )
  @SchemaAnnotations.ArraySchema
  List<DigestAuthConfig> digestAuth();

  @SchemaAnnotations.Property(
      title = "NTLM Authentication",
      description = "Settings for NTLM authentication",
      order = 4
  )
  @SchemaAnnotations.ArraySchema
  List<NtlmAuthConfig> ntlmAuth();

  @SchemaAnnotations.Property(
      title = "Form Authentication",
      description = "Settings for Form based authentication",
      order = 5
  )
  @SchemaAnnotations.ArraySchema
  List<FormAuthConfig> formAuth();

  /**
   * Each SAML entry describes a sequence of pages whose form inputs are submitted one after
   * another until the session is authenticated.
   */
  @SchemaAnnotations.Property(
      title = "SAML/Smart Form Authentication",
      description = "Settings for SAML/Smart Form based authentication allows you to visit one or more web pages" +
          " that contain form inputs such as username, password, security questions, etc.," +
          " submitting each one in turn in order to become authenticated.",
      order = 6
  )
  @SchemaAnnotations.ArraySchema
  List<SamlAuthConfig> samlAuth();

  @SchemaAnnotations.Property(
      title = "credentialsFile",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 7
  )
  @SchemaAnnotations.StringSchema
  String credentialsFile();

  @SchemaAnnotations.Property(
      title = "kerberosEnabled",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 8
  )
  @SchemaAnnotations.BooleanSchema
  Boolean kerberosEnabled();

  @SchemaAnnotations.Property(
      title = "kerberosLoginContextName",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 9
  )
  @SchemaAnnotations.StringSchema
  String kerberosLoginContextName();

  @SchemaAnnotations.Property(
      title = "kerberosSpn",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 10
  )
  @SchemaAnnotations.StringSchema
  String kerberosSpn();

  @SchemaAnnotations.Property(
      title = "kerberosPrincipal",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 11
  )
  @SchemaAnnotations.StringSchema
  String kerberosPrincipal();

  @SchemaAnnotations.Property(
      title = "kerberosKeytabFile",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 12
  )
  @SchemaAnnotations.StringSchema
  String kerberosKeytabFile();

  @SchemaAnnotations.Property(
      title = "kerberosKeytabBase64",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 13
  )
  @SchemaAnnotations.StringSchema
  String kerberosKeytabBase64();

  @SchemaAnnotations.Property(
      title = "kerberosPassword",
      description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.",
      order = 14,
      hints = "secret"
  )
  @SchemaAnnotations.StringSchema
  String kerberosPassword();

  /**
   * The three robots switches are independent: robots.txt rules, meta tags and response headers,
   * and rel=nofollow on single links. For example, obeyRobots true with obeyLinkNofollow false
   * honors Disallow yet still follows nofollow links. Crawl-Delay has its own switch,
   * obeyRobotsDelay, in CrawlPerformanceConfig.
   */
  @SchemaAnnotations.Property(
      title = "Obey robots.txt",
      description = "If true, Allow, Disallow and other rules found in a robots.txt file will be obeyed.",
      order = 15
  )
  @SchemaAnnotations.BooleanSchema
  Boolean obeyRobots();


  /**
   * Meta rules come from the page's robots meta tag or from the HTTP response headers, and cover
   * directives such as noindex and nofollow.
   */
  @SchemaAnnotations.Property(
      title = "Obey robots meta tags and headers",
      description = "If true, rules like 'noindex', 'nofollow' and others found in a robots meta tag on a page or in the headers of the HTTP response are obeyed.",
      order = 16
  )
  @SchemaAnnotations.BooleanSchema
  Boolean obeyRobotsMeta();


  @SchemaAnnotations.Property(
      title = "Obey link nofollow attributes",
      description = "If true, rel='nofollow' on links are obeyed",
      order = 17
  )
  @SchemaAnnotations.BooleanSchema
  Boolean obeyLinkNofollow();


  /**
   * Expected as host:port in one string; this schema constrains it only as a string.
   */
  @SchemaAnnotations.Property(
      title = "HTTP proxy address",
      description = "Address of the HTTP proxy, if required. This should be entered in the format host:port.",
      order = 18
  )
  @SchemaAnnotations.StringSchema
  String proxy();

  /**
   * Per its description, false checks every certificate signer and origin, so self-signed
   * certificates are refused.
   */
  @SchemaAnnotations.Property(
      title = "Allow all HTTPS certificates",
      description = "If false, security checks will be performed on all SSL/TLS certificate signers and origins. This means self-signed certificates would not be supported.",
      order = 19
  )
  @SchemaAnnotations.BooleanSchema
  Boolean allowAllCertificates();


  /**
   * Depends on allowAllCertificates: per its description, connecting by IP address instead of host
   * name only works when that setting is also true.
   */
  @SchemaAnnotations.Property(
      title = "Use IP address for SSL connections",
      description = "Use IP address instead of host name for SSL connections. " +
          "This is used to work around mis-configured HTTP server throwing 'unrecognized name' error when" +
          "SNI is enabled. (This only works if 'Allow all certificates' setting is also enabled)",
      order = 20
  )
  @SchemaAnnotations.BooleanSchema
  Boolean useIpAddressForSslConnections();

  /**
   * Optional nested AccessTokenConfig; per its description, the secret parameters are added to the
   * token request automatically.
   */
  @SchemaAnnotations.Property(
      title = "Access Token",
      description = "Access Token will be automatically requested using this request. Secret params that are set up below will be added automatically.",
      order = 21
  )
  AccessTokenConfig accessTokenConfig();
}
