package com.ixsadex.connector.components.httpclient.config.builder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Connection pool settings for the Apache client. An unset idle time (null) means the builder's
 * default.
 */
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class ConnectionsConfigBuilder {
  private final int maxConnections;
  private final int maxPerRoute;
  private final boolean ignoreSSLValidationExceptions;
  private final Long maxIdleConnectionsTime;
}
