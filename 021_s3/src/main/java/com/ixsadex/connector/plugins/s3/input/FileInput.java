/*
 * AutoValue input for a single file object; its candidate is transient unless stray-content
 * deletion is enabled.
 */
package com.ixsadex.connector.plugins.s3.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

@AutoValue
public abstract class FileInput implements ObjectInput {

  @Override
  public TypedCandidate toCandidate() {
    return this.toCandidate(this, !enableStrayContentDeletion());
  }

  public static Builder builder() {
    return new AutoValue_FileInput.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder implements ObjectInput.ObjectInputBuilder<FileInput.Builder> {

    abstract FileInput autoBuild();

    /**
     * The id is the object key, so objectKey must be set before build; AutoValue's builder getter
     * throws IllegalStateException otherwise.
     */
    public FileInput build() {
      inputId(objectKey());
      return autoBuild();
    }
  }

}
