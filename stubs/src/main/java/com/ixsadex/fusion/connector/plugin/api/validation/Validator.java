// Stand-in for the connector host's plugin API: a validator and bases that merge several validators.
package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import java.util.function.Supplier;
import java.util.stream.Stream;

@FunctionalInterface
public interface Validator<I, R> {

  R validate(I input);

  /** Runs every validator and merges their errors and warnings. */
  abstract class AbstractConnectorConfigValidator<T> implements Validator<T, ConnectorConfigValidationResult> {

    protected abstract Supplier<Stream<Validator<T, ConnectorConfigValidationResult>>> validators(T input);

    @Override
    public ConnectorConfigValidationResult validate(T input) {
      ConnectorConfigValidationResult.Builder b = ConnectorConfigValidationResult.builder(null);
      validators(input).get().map(v -> v.validate(input)).forEach(r -> {
        b.withErrors(r.getErrors());
        b.withWarnings(r.getWarnings());
      });
      return b.build();
    }
  }

  /** Runs every validator and merges their errors. */
  abstract class AbstractFetchInputValidator<T> implements Validator<T, FetchInputValidationResult> {

    protected abstract Supplier<Stream<Validator<T, FetchInputValidationResult>>> validators(T input);

    @Override
    public FetchInputValidationResult validate(T input) {
      FetchInputValidationResult.Builder b = FetchInputValidationResult.builder();
      validators(input).get().map(v -> v.validate(input)).forEach(r -> b.withErrors(r.getErrors().toArray(String[]::new)));
      return b.build();
    }
  }
}
