// Stand-in for the connector host's plugin API: checks a path against the inclusive and exclusive regexes.
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RegexPatternValidator implements Validator<String, FetchInputValidationResult> {

  private final List<Pattern> inclusive;
  private final List<Pattern> exclusive;

  /** A regex must match the whole path; an empty inclusive list includes all. */
  public RegexPatternValidator(NamePatternConfig.Properties config) {
    this.inclusive = compile(config == null ? null : config.inclusiveRegexes());
    this.exclusive = compile(config == null ? null : config.exclusiveRegexes());
  }

  private static List<Pattern> compile(Collection<String> regexes) {
    return regexes == null ? List.of() : regexes.stream().map(Pattern::compile).collect(Collectors.toList());
  }

  @Override
  public FetchInputValidationResult validate(String path) {
    FetchInputValidationResult.Builder b = FetchInputValidationResult.builder();
    if (exclusive.stream().anyMatch(p -> p.matcher(path).matches())) {
      b.withErrors("matches-exclusion-regex");
    } else if (!inclusive.isEmpty() && inclusive.stream().noneMatch(p -> p.matcher(path).matches())) {
      b.withErrors("does-not-match-inclusive-regex");
    }
    return b.build();
  }
}
