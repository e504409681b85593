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
 * authentication properties.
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
      return StorageOptions.newBuilder()
          .setCredentials(ServiceAccountCredentials.fromStream(
              new ByteArrayInputStream(jsonKey.getBytes())))
          .build()
          .getService();
    }
    catch (IOException e)
    {
      // A key that cannot be parsed ends up here. ConfigurationValidator turns this exception into
      // a jsonKey validation error.
      throw new GCSRuntimeException(e);
    }
  }
}
