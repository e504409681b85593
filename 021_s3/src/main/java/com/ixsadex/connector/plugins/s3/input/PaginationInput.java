/*
 * AutoValue input for listing a bucket under a prefix, optionally from a continuation token. Its
 * candidate is always transient and parented to "root".
 */
package com.ixsadex.connector.plugins.s3.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

import javax.annotation.Nullable;

@AutoValue
public abstract class PaginationInput implements S3Input {

  @Override
  public String parentId() {
    return "root";
  }

  public abstract String bucketName();

  public abstract String prefix();

  /**
   * Nullable, so a listing input can be built without any token.
   */
  @Nullable public abstract String continuationToken();

  public TypedCandidate toCandidate() {
    return this.toCandidate(this, true);
  }

  public static PaginationInput.Builder builder() {
    return new AutoValue_PaginationInput.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder bucketName(String bucketName);

    public abstract Builder continuationToken(String continuationToken);

    public abstract Builder prefix(String prefix);

    abstract Builder inputId(String inputId);

    abstract PaginationInput autoBuild();

    /**
     * Every build draws a fresh "pagination-input-" random id, so several inputs for the same
     * bucket and prefix still get distinct ids.
     */
    public PaginationInput build() {
      inputId(String.format("pagination-input-%s", ModelGenerator.randomId()));
      return autoBuild();
    }
  }
}
