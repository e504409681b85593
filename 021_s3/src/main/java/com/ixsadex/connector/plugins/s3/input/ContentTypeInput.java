/*
 * AutoValue input naming one object in a bucket, whose candidate is always transient and parented
 * to "root".
 */
package com.ixsadex.connector.plugins.s3.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class ContentTypeInput implements S3Input {

  @Override
  public String parentId() {
    return "root";
  }

  public abstract String bucketName();

  public abstract String objectKey();

  public TypedCandidate toCandidate() {
    return this.toCandidate(this, true);
  }

  public static Builder builder() {
    return new AutoValue_ContentTypeInput.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder bucketName(String bucketName);

    public abstract Builder objectKey(String objectKey);

    abstract Builder inputId(String inputId);

    abstract ContentTypeInput autoBuild();

    /**
     * Each build sets inputId to "content-type-input-" plus a new random id, so two inputs for the
     * same bucket and key get different ids; inputId is package-private, so callers elsewhere
     * cannot set it.
     */
    public ContentTypeInput build() {
      inputId(String.format("content-type-input-%s", ModelGenerator.randomId()));
      return autoBuild();
    }
  }
}
