/*
 * Supplies CouchBaseClient instances for injection by building a DefaultCouchbaseClient from the
 * auth, timeout and SSL properties of the injected CouchBaseConfig.
 */
package com.ixsadex.connector.couchbase;

import com.ixsadex.connector.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.couchbase.client.DefaultCouchbaseClient;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig;

import javax.inject.Inject;
import javax.inject.Provider;

public class CouchBaseClientProvider implements Provider<CouchBaseClient> {

  private final CouchBaseConfig config;

  @Inject
  CouchBaseClientProvider(CouchBaseConfig config) {
    this.config = config;
  }

  @Override
  public CouchBaseClient get() {
    // Builds a new client on every call rather than caching one, passing the properties in auth,
    // timeout, SSL order.
    return new DefaultCouchbaseClient(config.properties().authProp(),
                                      config.properties().timeoutProp(), config.properties().sslProp());
  }
}
