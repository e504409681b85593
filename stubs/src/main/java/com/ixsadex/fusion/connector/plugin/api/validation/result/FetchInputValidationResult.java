// Stand-in for the connector host's plugin API: the result of validating one fetched item.
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FetchInputValidationResult {

  private final Set<String> errors;

  private FetchInputValidationResult(Set<String> errors) {
    this.errors = Collections.unmodifiableSet(new LinkedHashSet<>(errors));
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The error codes. */
  public Set<String> getErrors() {
    return errors;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  @Override
  public String toString() {
    return "FetchInputValidationResult{errors=" + errors + "}";
  }

  public static class Builder {
    private final Set<String> errors = new LinkedHashSet<>();

    public Builder withErrors(String... codes) {
      errors.addAll(Arrays.asList(codes));
      return this;
    }

    public FetchInputValidationResult build() {
      return new FetchInputValidationResult(errors);
    }
  }
}
