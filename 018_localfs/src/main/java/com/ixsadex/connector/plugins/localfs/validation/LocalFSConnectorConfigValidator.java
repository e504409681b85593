/*
 * Checks at configuration time that the configured initialFilePaths exist on the local disk. If
 * every path is missing, each missing path becomes an error on the initialFilePaths field. If only
 * some are missing, each becomes a warning. If none are missing, the result carries neither.
 */
package com.ixsadex.connector.plugins.localfs.validation;

import com.ixsadex.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalFSConnectorConfigValidator extends Validator.AbstractConnectorConfigValidator<LocalFSConfig> {

  private final Validator<LocalFSConfig, ConnectorConfigValidationResult> pathsValidator = (config) -> {
    final List<String> initialFilePaths = config.properties().initialFilePaths();
    final List<Path> doNotExistsPaths = initialFilePaths.stream().map((ifp) -> Paths.get(ifp))
            .filter((path) -> !Files.exists(path))
            .collect(Collectors.toList());

    ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(config);

    // An empty initialFilePaths list also returns here, so it passes without errors.
    if (doNotExistsPaths.isEmpty()) return builder.build();

    // Example: with /a and /b configured and both missing, the result has two errors; with only /b
    // missing, it has one warning.
    if (doNotExistsPaths.size() == initialFilePaths.size()) {
      return builder.withErrors(doNotExistsPaths.stream().map(invalidPath ->
                new ValidationError("initialFilePaths", invalidPath.toString(), "path does not exists"))
                .collect(Collectors.toSet())).build();
    }

    return builder.withWarnings(doNotExistsPaths.stream().map(path -> String.format("InitialFilePath %s do not exists", path))
            .collect(Collectors.toSet()))
            .build();
  };

  @Override
  protected Supplier<Stream<Validator<LocalFSConfig, ConnectorConfigValidationResult>>> validators(LocalFSConfig input) {
    return () -> Stream.of(pathsValidator);
  }
}
