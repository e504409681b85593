/*
 * Exposes the connector configuration check to the validation framework. When the validation
 * context asks for a run, the injected validator checks the injected LocalFSConfig. Otherwise the
 * method returns a result for that config with no errors or warnings, without checking anything.
 */
package com.ixsadex.connector.plugins.localfs.validation;

import com.ixsadex.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

import javax.inject.Inject;

public class LocalFSValidationComponent implements ValidationComponent {
  private final LocalFSConfig config;
  private final Validator<LocalFSConfig, ConnectorConfigValidationResult> validator;

  @Inject
  public LocalFSValidationComponent(LocalFSConfig config,
                                    Validator<LocalFSConfig, ConnectorConfigValidationResult> validator) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    // Only a context that requests a run triggers the path checks.
    if (validationContext.isRun()) {
      return validator.validate(config);
    } else {
      return ConnectorConfigValidationResult.builder(config).build();
    }
  }
}
