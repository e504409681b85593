package com.ixsadex.connector.plugins.solr.client;

import com.google.inject.Provider;
import com.ixsadex.connector.plugins.solr.config.AdvancedSolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.config.SolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.exceptions.ClientProviderException;
import com.ixsadex.connector.plugins.solr.exceptions.SolrClientRuntimeException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;

/**
 * Builds clients from the connection type. get() makes a long-lived client from the advanced
 * settings. getValidationClient() makes one with fixed 10 s timeouts that the caller must close.
 */
@Slf4j
public class SolrClientProvider implements Provider<SolrClient> {
  private final SolrConfig config;

  @Inject
  public SolrClientProvider(final SolrConfig config) {
    this.config = config;
  }

  @Override
  public SolrClient get() {
    try {
      // Provider.get cannot throw checked exceptions, so the failure is rethrown unchecked.
      return createClient(config.properties().connection(), false);
    } catch (final ClientProviderException e) {
      throw new SolrClientRuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Create a SolrClient instance for validation use.
   * Uses short timeouts and is intended to be closed after use.
   */
  public SolrClient getValidationClient() throws ClientProviderException {
    return createClient(config.properties().connection(), true);
  }

  /**
   * Create a SolrClient based on the provided connection configuration.
   *
   * @param connectionProps connection configuration
   * @param isValidationClient if true, uses shorter timeouts for faster validation feedback
   */
  private SolrClient createClient(final SolrConnectionProperties connectionProps, final boolean isValidationClient)
      throws ClientProviderException {
    try {
      // This is an exact, case-sensitive match. Any other value, including null, creates a
      // standalone client.
      if ("SOLRCLOUD".equals(connectionProps.connectionType())) {
        return createSolrCloudClient(connectionProps, isValidationClient);
      } else {
        return createStandaloneSolrClient(connectionProps, isValidationClient);
      }
    } catch (final Exception e) {
      // Every exception is caught here. A null zkHosts or solrUrl therefore surfaces as
      // ClientProviderException, with the whole connection properties object logged.
      log.error("Failed to create Solr client with configuration: {}", connectionProps, e);
      throw new ClientProviderException("Failed to create Solr client", e);
    }
  }

  /**
   * Create a SolrCloud client.
   *
   * @param isValidationClient if true, uses shorter timeouts for faster validation feedback
   */
  private SolrClient createSolrCloudClient(final SolrConnectionProperties props, final boolean isValidationClient) {
    log.info("Creating SolrCloud client for ZK hosts: {}, collection: {}{}",
                props.zkHosts(), props.collection(), isValidationClient ? " (validation mode with 10s timeout)" : "");

    final List<String> zkHosts = parseZkHosts(props.zkHosts());

    // An empty Optional means no ZooKeeper chroot is set.
    final CloudSolrClient.Builder builder = new CloudSolrClient.Builder(zkHosts, Optional.empty());
    // Requests that name no collection go to the configured collection.
    builder.withDefaultCollection(props.collection());

    // Apply advanced connection settings
    final AdvancedSolrConnectionProperties advancedProps = config.properties().advancedConnection();

    // Determine timeout values based on whether this is a validation client
    if (isValidationClient) {
      // Validation always uses 10000 ms and ignores the advanced settings.
      builder.withZkConnectTimeout(10000, TimeUnit.MILLISECONDS);
      builder.withZkClientTimeout(10000, TimeUnit.MILLISECONDS);
    } else {
      // A null advanced value leaves the SolrJ default. socketTimeoutMs serves both as the
      // ZooKeeper client timeout here and as the HTTP request timeout below.
      if (advancedProps.connectionTimeoutMs() != null) {
        builder.withZkConnectTimeout(advancedProps.connectionTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      if (advancedProps.socketTimeoutMs() != null) {
        builder.withZkClientTimeout(advancedProps.socketTimeoutMs(), TimeUnit.MILLISECONDS);
      }
    }

    // Configure the internal Http2SolrClient used by CloudSolrClient for queries
    final Http2SolrClient.Builder internalBuilder = new Http2SolrClient.Builder();

    // The ZooKeeper timeouts above do not cover the HTTP requests, so the same limits are set
    // again on the internal client. maxConnectionsPerHost is applied only to non-validation
    // clients.
    if (isValidationClient) {
      // Use short timeouts for validation to fail fast
      internalBuilder.withConnectionTimeout(10000L, TimeUnit.MILLISECONDS);
      internalBuilder.withRequestTimeout(10000L, TimeUnit.MILLISECONDS);
    } else {
      // Apply advanced connection settings to the internal client
      if (advancedProps.connectionTimeoutMs() != null) {
        internalBuilder.withConnectionTimeout(advancedProps.connectionTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      if (advancedProps.socketTimeoutMs() != null) {
        internalBuilder.withRequestTimeout(advancedProps.socketTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      if (advancedProps.maxConnectionsPerHost() != null) {
        internalBuilder.withMaxConnectionsPerHost(advancedProps.maxConnectionsPerHost());
      }
    }

    // All internalBuilder settings must be made before build() below.
    builder.withInternalClientBuilder(internalBuilder);

    return builder.build();
  }

  /**
   * Create a standalone Solr client.
   *
   * @param isValidationClient if true, uses shorter timeouts for faster validation feedback
   */
  private SolrClient createStandaloneSolrClient(final SolrConnectionProperties props, final boolean isValidationClient) {
    log.info("Creating standalone Solr client for URL: {}{}",
                props.solrUrl(), isValidationClient ? " (validation mode with 10s timeout)" : "");

    String baseUrl = props.solrUrl();
    if (!baseUrl.endsWith("/")) {
      baseUrl = baseUrl + "/";
    }

    final Http2SolrClient.Builder builder = new Http2SolrClient.Builder(baseUrl);

    // For HTTPS URLs, force HTTP/1.1
    if (baseUrl.toLowerCase().startsWith("https://")) {
      log.debug("Configuring Http2SolrClient for HTTPS with ALPN support");
      builder.useHttp1_1(true);
    }

    // Apply advanced connection settings
    final AdvancedSolrConnectionProperties advancedProps = config.properties().advancedConnection();

    if (isValidationClient) {
      // Use short timeouts for validation to fail fast
      builder.withConnectionTimeout(10000L, TimeUnit.MILLISECONDS);
      builder.withRequestTimeout(10000L, TimeUnit.MILLISECONDS);
    } else {
      if (advancedProps.connectionTimeoutMs() != null) {
        builder.withConnectionTimeout(advancedProps.connectionTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      if (advancedProps.socketTimeoutMs() != null) {
        builder.withRequestTimeout(advancedProps.socketTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      if (advancedProps.maxConnectionsPerHost() != null) {
        builder.withMaxConnectionsPerHost(advancedProps.maxConnectionsPerHost());
      }
    }

    // No default collection is set on this client. ConnectionVerifier passes the collection with
    // each query.
    return builder.build();
  }

  /**
   * Parse comma-separated ZooKeeper hosts string into a list.
   */
  private List<String> parseZkHosts(final String zkHosts) {
    // Example: "zk1:2181,zk2:2181" gives [zk1:2181, zk2:2181]. Trailing empty entries are dropped,
    // and the list is fixed-size.
    return Arrays.asList(zkHosts.split(","));
  }

}
