/*
 * Declares the Azure AD settings as schema-annotated accessors: token-request credentials,
 * optional proxy and SSL options, Graph page sizes, token reuse time, HTTP timeouts and the two
 * service base URLs. Only the interface is here; values come from whatever implements Model. The
 * annotations carry each field's title, description, order, hints and any default.
 */
package com.ixsadex.connector.plugins.ldapacls.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface AzureAuthenticationConfig extends Model {

  /**
   * No default value is declared for the tenant, client ID or client secret, unlike most of the
   * numeric settings below.
   */
  @Property(
      title = "Azure AD Tenant ID",
      description = "If crawling Azure AD instances, supply Azure Tenant ID. This is required when listing Azure Groups from Microsoft Graph API.",
      order = 1
  )
  @StringSchema
  String tenantId();

  @Property(
      title= "Azure AD Client ID",
      description = "If crawling Azure AD instances, supply the Azure Application's Client ID. This is required when listing Azure Groups from Microsoft Graph API.",
      order = 2
  )
  @StringSchema
  String clientId();

  /**
   * Carries the "secret" hint, as proxyPassword does below.
   */
  @Property(
      title = "Azure AD Client Secret",
      description = "If crawling Azure AD instances, supply the Azure Application's Client secret. This is required when listing Azure Groups from Microsoft Graph API.",
      order = 3,
      hints = "secret"
  )
  @StringSchema
  String clientSecret();

  /**
   * Declared as Boolean rather than boolean, so the accessor's type admits null even though the
   * schema default is false.
   */
  @Property(
      title = "Ignore SSL Validation",
      description = "When crawling the Azure AD groups and users, ignore SSL validation.",
      order = 4
  )
  @BooleanSchema(
      defaultValue = false
  )
  Boolean ignoreSSLValidation();

  /**
   * Only host:port is expected here; the proxy credentials come from the two separate fields that
   * follow.
   */
  @Property(
      title = "Proxy URL",
      description = "If crawling Azure AD instances, if you need to communicate through a proxy, specify the proxy url here. Format: host:port",
      order = 5
  )
  @StringSchema
  String proxyUrl();

  @Property(
      title = "Proxy Username",
      description = "If crawling Azure AD instances, if you need to communicate through a proxy, specify the proxy username here",
      order = 6
  )
  @StringSchema
  String proxyUsername();

  @Property(
      title = "Proxy Password",
      description = "If crawling Azure AD instances, if you need to communicate through a proxy, specify the proxy password here",
      order = 7,
      hints = "secret"
  )
  @StringSchema
  String proxyPassword();

  /**
   * Declared as a Set, so mapping entries have no order, and duplicates collapse according to
   * OnPremisesDomainMapping's own equality.
   */
  @Property(
      title = "On Premises Domain Mappings",
      description = "The onPremisesDomainName element used in the \"id\" of the azure-onprem-user by default "
          + "will be a fqdn domain such as \"engineering.corp.example\". Here you can specify a mapping to "
          + "some other domain representation such as \"eng\". You should use this when the ACLs on your docs "
          + "are in the form ShortDomain\\Username",
      order = 8
  )
  @ArraySchema
  Set<OnPremisesDomainMapping> onPremisesDomainMappings();

  /**
   * The range 1 to 999 bounds each users request. For example, 2500 users at the default 999 take
   * three calls returning 999, 999 and 502.
   */
  @Property(
      title = "User Batch Size",
      description = "This is the $top parameter sent ot the MS users endpoint, which is the number of users returned in each api call.",
      order = 8
  )
  @NumberSchema(
      minimum = 1,
      maximum = 999,
      defaultValue = 999
  )
  int userBatchSize();

  /**
   * Same bounds and default as userBatchSize, applied to the groups endpoint instead.
   */
  @Property(
      title = "Group Batch Size",
      description = "This is the $top parameter sent ot the MS groups endpoint, which is the number of groups returned in each api call.",
      order = 9
  )
  @NumberSchema(
      minimum = 1,
      maximum = 999,
      defaultValue = 999
  )
  int groupBatchSize();

  /**
   * The default 3600000 ms is one hour. Being an int, the largest allowed value is 2147483647 ms,
   * about 24.8 days.
   */
  @Property(
      title = "Bearer Token Expiry (ms)",
      description = "In milliseconds, how long to re-use an authentication bearer token before obtaining a new one.",
      order = 10
  )
  @NumberSchema(
      minimum = 1,
      defaultValue = 3600000
  )
  int bearerTokenExpiryMs();

  /**
   * The three HTTP timeouts are set independently. Connection-pool waits and socket gaps default
   * to 60000 ms, while connect defaults to half that at 30000 ms.
   */
  @Property(
      title = "HTTP Connection Pool Request Timeout (ms)",
      description = "In milliseconds, time to wait for getting a connection from the connection manager/pool. (HttpClient maintains a connection pool to manage the connections. Similar to database connection pool).",
      hints = "advanced",
      order = 11
  )
  @NumberSchema(
      minimum = 1,
      defaultValue = 60000
  )
  int httpConnectionRequestTimeout();

  @Property(
      title = "HTTP Socket Timeout (ms)",
      description = "In milliseconds, max time gap between two consecutive data packets while transferring data from server to client.",
      hints = "advanced",
      order = 11
  )
  @NumberSchema(
      minimum = 1,
      defaultValue = 60000
  )
  int httpSocketTimeout();

  @Property(
      title = "HTTP Connect Timeout (ms)",
      description = "In milliseconds, max time to establish a connection with remote host/server.",
      hints = "advanced",
      order = 11
  )
  @NumberSchema(
      minimum = 1,
      defaultValue = 30000
  )
  int httpConnectTimeout();

  /**
   * The token endpoint is {loginUrl}/{tenantId}/oauth2/v2.0/token.
   */
  @Property(
      title = "Login URL",
      description = "Base URL of the Microsoft login (token) endpoint.",
      hints = "hidden",
      order = 12
  )
  @StringSchema(
      defaultValue = "https://login.microsoftonline.com"
  )
  String loginUrl();

  /**
   * The default points at the public Microsoft Graph v1.0 root, and any replacement must keep the
   * v1.0 ending.
   */
  @Property(
      title = "Graph service root",
      description = "Microsoft Graph service root; it must end with v1.0.",
      hints = "hidden",
      order = 13
  )
  @StringSchema(
      defaultValue = "https://graph.microsoft.com/v1.0"
  )
  String graphServiceRoot();
}
