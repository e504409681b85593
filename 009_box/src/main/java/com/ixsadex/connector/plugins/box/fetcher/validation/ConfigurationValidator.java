/*
 * Validates the connector configuration in two ordered stages. The first stage checks the
 * configured items through the config wrapper. The second stage asks the client for the current
 * user. The first stage that fails yields a result holding one error, and the later stage is not
 * run. When both stages pass, a result with no errors is returned. Every result is built from the
 * injected BoxConfig.
 */
package com.ixsadex.connector.plugins.box.fetcher.validation;

import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.fetcher.configurator.ConfigWrapper;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Optional;

import javax.inject.Inject;

public class ConfigurationValidator implements ValidationComponent {

  /**
   * Field names and the message key are used to attach each ValidationError to the config field it
   * concerns.
   */
  private static final String USER_FIELD = "user";
  private static final String USER_MESSAGE = "not-valid-user";
  private static final String ITEMS_FIELD = "boxItems";

  private final BoxConfig config;
  private final UserClient userClient;
  private final ConfigWrapper configWrapper;

  @Inject
  public ConfigurationValidator(
      final BoxConfig config,
      final UserClient userClient,
      final ConfigWrapper configWrapper) {
    this.config = config;
    this.userClient = userClient;
    this.configWrapper = configWrapper;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(final ValidationContext validationContext) {
    // Because orElseGet evaluates lazily, the current-user call is made only after the item check
    // passes, and the empty result is built only after both checks pass.
    return validateStaticConfig()
        .orElseGet(() -> validateUser().orElseGet(() -> buildResult().build()));
  }

  private Optional<ConnectorConfigValidationResult> validateStaticConfig() {
    try {
      configWrapper.validateItems();
    } catch (final BoxRuntimeException ex) {
      return Optional.of(
          withErrors(new ValidationError(ITEMS_FIELD, "", "invalid-url", ex.getMessage())));
    }
    return Optional.empty();
  }

  private Optional<ConnectorConfigValidationResult> validateUser() {
    try {
      final User user = userClient.getCurrentUser();
      // A null user and a thrown BoxException report the same field and key, but only the
      // exception case adds its message as detail.
      if (user == null) {
        return Optional.of(
            withErrors(new ValidationError(USER_FIELD, "", USER_MESSAGE)));
      }
    } catch (final BoxException e) {
      return Optional.of(
          withErrors(
              new ValidationError(USER_FIELD, "", USER_MESSAGE, e.getMessage())));
    }
    return Optional.empty();
  }

  private ConnectorConfigValidationResult withErrors(final ValidationError error) {
    return buildResult().withErrors(error).build();
  }

  /**
   * Each call starts a new builder, so errors from one result never carry into another.
   */
  private ConnectorConfigValidationResult.Builder buildResult() {
    return ConnectorConfigValidationResult.builder(config);
  }
}
