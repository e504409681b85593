/*
 * Validates the file upload connector config. It first asks the blob resource client whether the
 * configured file id exists. Then, if a media type is set, it checks that Guava can parse it.
 * Checking stops at the first failure, so a result carries at most one error, and a config that
 * passes yields a result built with no errors.
 */
package com.ixsadex.connector.plugins.fileupload.validator;

import com.google.common.net.MediaType;
import com.ixsadex.connector.plugins.fileupload.config.FileUploadConfig;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileUploadConfigValidator implements ValidationComponent {

  private final FileUploadConfig config;
  private final BlobResourceClient blobResourceClient;

  @Inject
  public FileUploadConfigValidator(final FileUploadConfig config,
                                   final BlobResourceClient blobResourceClient) {
    this.config = config;
    this.blobResourceClient = blobResourceClient;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    log.info("Validating configs");

    // A missing file id is reported before the media type is examined, even if the media type is
    // also invalid.
    if (!isFileIdExist()) {
      ValidationError error = new ValidationError("FileID",
              config.properties().fileId(),
              "",
              String.format("FileId %s doesn't exist!", config.properties().fileId()));
      return buildResult(error);
    }

    // A null media type counts as not set and skips the check.
    if (config.properties().mediaType() != null) {
      try {
        // The parsed value is discarded and only the exception matters. For example, text/plain
        // parses, while pdf has no type/subtype slash and throws.
        MediaType.parse(config.properties().mediaType());
      } catch (IllegalArgumentException ex) {
        log.error("Problem parsing the media type", ex);
        String errorMessage = String.format("MediaType %s is invalid! %s. ", config.properties().mediaType(),
                "Examples: application/pdf, application/json, text/plain");

        ValidationError error = new ValidationError("MediaType",
                config.properties().mediaType(),
                "",
                errorMessage);

        return buildResult(error);
      }
    }

    return buildResult();
  }

  private boolean isFileIdExist() {
    return blobResourceClient.getById(config.properties().fileId())
            .isPresent();
  }

  /**
   * The varargs lets callers pass zero or one error. With none, the result lists no errors.
   */
  private ConnectorConfigValidationResult buildResult(ValidationError... errors) {
    return ConnectorConfigValidationResult.builder(config)
            .withErrors(errors)
            .build();
  }

}
