/*
 * Guice bindings that make StorageProvider a singleton and serve Storage through it, so the
 * provider's get runs once per injector for injected Storage.
 */
package com.ixsadex.connector.plugins.gcs.providers;

import com.google.cloud.storage.Storage;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class FetcherModule extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(StorageProvider.class).in(Singleton.class);
    // The processors share one Storage client per injector.
    bind(Storage.class).toProvider(StorageProvider.class).in(Singleton.class);
  }
}
