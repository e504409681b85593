/*
 * Checks a connector configuration by trying to build a Storage client from it. A
 * GCSRuntimeException from the provider becomes one validation error on the jsonKey field, and a
 * successful build yields a result with no errors. The validation context is never read, and both
 * outcomes are built from the injected config through buildResult.
 */
package com.ixsadex.connector.plugins.gcs.fetcher.validation;

import com.ixsadex.connector.plugins.gcs.config.GCSConfig;
import com.ixsadex.connector.plugins.gcs.exception.GCSRuntimeException;
import com.ixsadex.connector.plugins.gcs.providers.StorageProvider;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

public class ConfigurationValidator implements ValidationComponent
{

  private final GCSConfig config;
  private final StorageProvider storageProvider;

  @Inject
  public ConfigurationValidator(GCSConfig config,
      StorageProvider storageProvider)
  {
    this.config = config;
    this.storageProvider = storageProvider;
  }


  @Override
  public ConnectorConfigValidationResult validateConfig(
      ValidationContext validationContext) {
    // An empty Optional from validateAuthentication means the client was built, so the result
    // carries an empty error set.
    return validateAuthentication()
        .orElseGet(() -> buildResult(Collections.emptySet()));
  }

  private Optional<ConnectorConfigValidationResult> validateAuthentication() {
    try
    {
      // The returned client is discarded, because the call is made only so that key parsing and
      // the token request run. Exceptions other than GCSRuntimeException pass out of
      // validateConfig uncaught.
      storageProvider.get();
    }
    catch (GCSRuntimeException e)
    {
      ValidationError error = new ValidationError("jsonKey", e.getMessage(),
          "Invalid json key");
      return Optional.of(buildResult(Collections.singleton(error)));
    }
    return Optional.empty();
  }

  private ConnectorConfigValidationResult buildResult(
      Set<ValidationError> errors) {
    return ConnectorConfigValidationResult.builder(config)
        .withErrors(errors)
        .build();
  }
}
