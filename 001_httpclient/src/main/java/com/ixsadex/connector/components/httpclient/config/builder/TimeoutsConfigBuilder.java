/*
 * Immutable value made through its Lombok builder; the fluent getters connectTimeoutMs() and
 * readTimeoutMs() return the ints as given, with no range check here.
 */
package com.ixsadex.connector.components.httpclient.config.builder;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Connect and read (socket) timeouts in milliseconds.
 */
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class TimeoutsConfigBuilder {
  private final int connectTimeoutMs;
  private final int readTimeoutMs;
}
