/*
 * Checks a connector configuration by making one real media list request with the injected client
 * and reading the outcome. An error in the response becomes a single ValidationError, and a thrown
 * exception becomes one too. The exception is the gson reflection failure recognised by
 * SafeRequestExecutor, which makes the same request run again through that executor. Any other
 * exception is reported at once. A request that completes without an error yields a result with no
 * errors.
 */
package com.ixsadex.connector.plugins.kaltura;

import com.google.inject.Inject;
import com.kaltura.client.RequestQueue;
import com.kaltura.client.services.MediaService;
import com.kaltura.client.types.MediaEntryFilter;
import com.kaltura.client.utils.response.base.Response;
import com.ixsadex.connector.plugins.kaltura.config.KalturaConfig;
import com.ixsadex.connector.plugins.kaltura.utils.SafeRequestExecutor;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

public class ConfigurationValidator implements ValidationComponent {
  private ClientWrapper clientWrapper;
  private KalturaConfig config;
  private RequestQueue executor;
  @Inject
  public ConfigurationValidator(ClientWrapper clientWrapper, KalturaConfig config, RequestQueue executor) {
    this.clientWrapper = clientWrapper;
    this.config = config;
    this.executor = executor;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(config);
    try {
      // An unfiltered media list is used only as a probe: its entries are ignored, and only
      // whether the call with the current session and endpoint succeeds matters.
      Response<?> resp = executor.execute(MediaService.list(new MediaEntryFilter()).build(clientWrapper.get()));
      // A null response counts as success, since only a present error object produces a validation
      // error.
      if (resp != null && resp.error != null) {
        String errorMessage = resp.error.getMessage();
        String code = "settings-error";
        // Error messages containing "Invalid KS" are classed as credential problems; every other
        // API error, for example a bad endpoint, stays "settings-error".
        if (errorMessage != null && errorMessage.contains("Invalid KS"))
          code = "credential-error";
        return builder.withErrors(
            new ValidationError[]{new ValidationError("", "", code, resp.error.getMessage())}
        ).build();
      }
    } catch (Exception e) {
      // Only the gson reflection error is retried; any other exception ends validation here with
      // its message attached.
      if (!SafeRequestExecutor.isGsonReflectionError(e)) {
        return builder.withErrors(
            new ValidationError[]{new ValidationError("", "", "settings-error", "Failed to validate configuration: " + e.getMessage())}
        ).build();
      }
      // The retry repeats the same probe and error mapping through SafeRequestExecutor, so the
      // codes match the first attempt; a second failure is always reported as "settings-error".
      try {
        SafeRequestExecutor safeExecutor = new SafeRequestExecutor();
        Response<?> resp = safeExecutor.execute(MediaService.list(new MediaEntryFilter()).build(clientWrapper.get()));
        if (resp != null && resp.error != null) {
          String errorMessage = resp.error.getMessage();
          String code = "settings-error";
          if (errorMessage != null && errorMessage.contains("Invalid KS"))
            code = "credential-error";
          return builder.withErrors(
              new ValidationError[]{new ValidationError("", "", code, resp.error.getMessage())}
          ).build();
        }
      } catch (Exception safeEx) {
        return builder.withErrors(
            new ValidationError[]{new ValidationError("", "", "settings-error", "Failed to validate configuration: " + safeEx.getMessage())}
        ).build();
      }
    }
    return builder.build();
  }
}
