// Stand-in for the connector host's plugin API: checks a file name's extension against the included and excluded ones.
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class ExtensionPatternValidator implements Validator<String, FetchInputValidationResult> {

  private final Set<String> included;
  private final Set<String> excluded;

  /** Extensions are compared without a leading dot and ignoring case; an empty included set includes all. */
  public ExtensionPatternValidator(NamePatternConfig.Properties config) {
    this.included = normalise(config == null ? null : config.includedFileExtensions());
    this.excluded = normalise(config == null ? null : config.excludedFileExtensions());
  }

  private static Set<String> normalise(Collection<String> extensions) {
    return extensions == null ? Set.of()
        : extensions.stream().map(e -> e.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
  }

  @Override
  public FetchInputValidationResult validate(String fileName) {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    FetchInputValidationResult.Builder b = FetchInputValidationResult.builder();
    if (excluded.contains(ext)) {
      b.withErrors("excluded-extension");
    } else if (!included.isEmpty() && !included.contains(ext)) {
      b.withErrors("not-included-extension");
    }
    return b.build();
  }
}
