// Stand-in for the connector host's plugin API: the result of validating a datasource configuration.
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ValidationError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConnectorConfigValidationResult {

  private final ConnectorConfig<?> config;
  private final List<ValidationError> errors;
  private final List<String> warnings;

  private ConnectorConfigValidationResult(Builder b) {
    this.config = b.config;
    this.errors = List.copyOf(b.errors);
    this.warnings = List.copyOf(b.warnings);
  }

  public static Builder builder(ConnectorConfig<?> config) {
    return new Builder(config);
  }

  /** The validated configuration (null for a merged result). */
  public ConnectorConfig<?> getConfig() {
    return config;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  @Override
  public String toString() {
    return "ConnectorConfigValidationResult{errors=" + errors + ", warnings=" + warnings + "}";
  }

  /** Mutable and reusable: every with* call appends. */
  public static class Builder {
    private final ConnectorConfig<?> config;
    private final List<ValidationError> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private Builder(ConnectorConfig<?> config) {
      this.config = config;
    }

    public Builder withErrors(ValidationError... errors) {
      return withErrors(Arrays.asList(errors));
    }

    public Builder withErrors(Collection<ValidationError> errors) {
      this.errors.addAll(errors);
      return this;
    }

    public Builder withWarnings(Collection<String> warnings) {
      this.warnings.addAll(warnings);
      return this;
    }

    public ConnectorConfigValidationResult build() {
      return new ConnectorConfigValidationResult(this);
    }
  }
}
