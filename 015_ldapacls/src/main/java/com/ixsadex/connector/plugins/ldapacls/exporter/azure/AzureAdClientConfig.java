/*
 * Holds the tenant id, client id and secret, bearer token expiry in milliseconds, and the retry
 * count and retry delay in seconds for an Azure AD client, all set once in the constructor and
 * read through getters.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

public class AzureAdClientConfig {
  private final String tenantId;
  private final String clientId;
  private final String clientSecret;
  private final long bearerTokenExpiryMs;
  /**
   * Not final, yet no setter is shown, so these two values also come only from the constructor.
   */
  private int maxRetries;
  private long retryDelayS;

  public AzureAdClientConfig(String tenantId, String clientId, String clientSecret, long bearerTokenExpiryMs, int maxRetries, long retryDelayS) {
    this.tenantId = tenantId;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.bearerTokenExpiryMs = bearerTokenExpiryMs;
    this.maxRetries = maxRetries;
    this.retryDelayS = retryDelayS;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public long getBearerTokenExpiryMs() {
    return bearerTokenExpiryMs;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public long getRetryDelayS() {
    return retryDelayS;
  }
}
