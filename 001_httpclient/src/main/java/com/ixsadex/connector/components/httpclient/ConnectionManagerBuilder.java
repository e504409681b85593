/*
 * Builds a connection manager of type T from a total connection limit, a per-route limit and an
 * SSL validation switch.
 */
package com.ixsadex.connector.components.httpclient;

public interface ConnectionManagerBuilder<T> {

  T build();

  ConnectionManagerBuilder withMaxTotal(final int maxTotal);

  ConnectionManagerBuilder withDefaultMaxPerRoute(final int maxPerRoute);

  ConnectionManagerBuilder ignoreSSLValidation(final boolean ignoreSSLValidation);

}
