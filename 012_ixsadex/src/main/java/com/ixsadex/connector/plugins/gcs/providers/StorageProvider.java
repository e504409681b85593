package com.ixsadex.connector.plugins.gcs.providers;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.ixsadex.connector.plugins.gcs.config.GCSConfig;
import com.ixsadex.connector.plugins.gcs.exception.GCSRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Each get() builds a new Storage client, authenticated with the service-account JSON key from the
 * authentication properties, for the configured storage host.
 */
public class StorageProvider implements Provider<Storage>
{

  private final GCSConfig config;

  @Inject
  public StorageProvider(GCSConfig config)
  {
    this.config = config;
  }

  @Override
  public Storage get()
  {
    String jsonKey = config.properties().authenticationProperties().jsonKey();
    try
    {
      ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(
          new ByteArrayInputStream(jsonKey.getBytes()));
      // Asks the key's token endpoint for a token, so a key it refuses fails here.
      credentials.refresh();
      return StorageOptions.newBuilder()
          .setCredentials(credentials)
          .setHost(config.properties().host())
          .build()
          .getService();
    }
    catch (IOException e)
    {
      // A key that cannot be parsed or that the token endpoint refuses ends up here.
      // ConfigurationValidator turns this exception into a jsonKey validation error.
      throw new GCSRuntimeException(e);
    }
  }
}
