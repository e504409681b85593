// Stand-in for the connector host's plugin API: checks an item's size against the size limits.
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

public class SizeLimitValidator implements Validator<Long, FetchInputValidationResult> {

  private final long min;
  private final long max;

  /** A null config, or a limit of -1 or null, means no limit. */
  public SizeLimitValidator(SizeLimitConfig.Properties config) {
    this.min = config == null || config.minSizeBytes() == null ? -1 : config.minSizeBytes();
    this.max = config == null || config.maxSizeBytes() == null ? -1 : config.maxSizeBytes();
  }

  @Override
  public FetchInputValidationResult validate(Long length) {
    FetchInputValidationResult.Builder b = FetchInputValidationResult.builder();
    if (length != null && max > -1 && length > max) {
      b.withErrors("too-large");
    }
    if (length != null && min > -1 && length < min) {
      b.withErrors("too-small");
    }
    return b.build();
  }
}
