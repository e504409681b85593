package com.ixsadex.connector.plugins.localfs;

import com.ixsadex.connector.plugins.localfs.validation.LocalFSValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

/**
 * Supplies the local file system connector to the host: the fetcher "content" and its validator.
 */
public class LocalFSPlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    return ConnectorPlugin.builder(LocalFSConfig.class)
        .withFetcher("content", LocalFSFetcher.class, new LocalFSModule())
        .withValidator(LocalFSValidationComponent.class, new LocalFSModule())
        .build();
  }
}
