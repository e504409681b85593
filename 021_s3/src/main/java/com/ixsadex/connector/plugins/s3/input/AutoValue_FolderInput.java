/*
 * Immutable FolderInput with the same six fields as FileInput: id, parent id, bucket, object key,
 * last-modified value and stray-content-deletion flag. Every field is non-null because setters
 * reject null and autoBuild refuses to build while any is unset, so equals, hashCode and toString
 * need no null handling. A public Builder getter for the key lets callers holding the builder read
 * it during construction.
 */
package com.ixsadex.connector.plugins.s3.input;

final class AutoValue_FolderInput extends FolderInput {

  private final String inputId;

  private final String parentId;

  private final String bucketName;

  private final String objectKey;

  private final Long lastModified;

  private final Boolean enableStrayContentDeletion;

  private AutoValue_FolderInput(
      String inputId,
      String parentId,
      String bucketName,
      String objectKey,
      Long lastModified,
      Boolean enableStrayContentDeletion) {
    this.inputId = inputId;
    this.parentId = parentId;
    this.bucketName = bucketName;
    this.objectKey = objectKey;
    this.lastModified = lastModified;
    this.enableStrayContentDeletion = enableStrayContentDeletion;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public String bucketName() {
    return bucketName;
  }

  @Override
  public String objectKey() {
    return objectKey;
  }

  @Override
  public Long lastModified() {
    return lastModified;
  }

  @Override
  public Boolean enableStrayContentDeletion() {
    return enableStrayContentDeletion;
  }

  @Override
  public String toString() {
    return "FolderInput{"
        + "inputId=" + inputId + ", "
        + "parentId=" + parentId + ", "
        + "bucketName=" + bucketName + ", "
        + "objectKey=" + objectKey + ", "
        + "lastModified=" + lastModified + ", "
        + "enableStrayContentDeletion=" + enableStrayContentDeletion
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares field by field through the other object's accessors, stopping at the first
    // difference.
    if (o instanceof FolderInput) {
      FolderInput that = (FolderInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.parentId.equals(that.parentId()))
           && (this.bucketName.equals(that.bucketName()))
           && (this.objectKey.equals(that.objectKey()))
           && (this.lastModified.equals(that.lastModified()))
           && (this.enableStrayContentDeletion.equals(that.enableStrayContentDeletion()));
    }
    return false;
  }

  /**
   * Combines the six field hashes in declaration order, multiplying the running value by 1000003
   * before each XOR; swapping two field values generally changes the hash.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= parentId.hashCode();
    h$ *= 1000003;
    h$ ^= bucketName.hashCode();
    h$ *= 1000003;
    h$ ^= objectKey.hashCode();
    h$ *= 1000003;
    // Long.hashCode XORs the upper and lower 32 bits, e.g. 4294967297 (2^32 + 1) gives 0 after the
    // XOR and the cast to int.
    h$ ^= lastModified.hashCode();
    h$ *= 1000003;
    h$ ^= enableStrayContentDeletion.hashCode();
    return h$;
  }

  /**
   * Mutable staging object; autoBuild copies its current values into a new instance, so later
   * setter calls do not touch values already built.
   */
  static final class Builder extends FolderInput.Builder {
    private String inputId;
    private String parentId;
    private String bucketName;
    private String objectKey;
    private Long lastModified;
    /**
     * Boxed so that null means not yet set; a primitive would default to false and hide a missing
     * value.
     */
    private Boolean enableStrayContentDeletion;
    Builder() {
    }
    /**
     * Each setter null-checks first, so a failed call leaves any earlier value in place.
     */
    @Override
    public FolderInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public FolderInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    public FolderInput.Builder bucketName(String bucketName) {
      if (bucketName == null) {
        throw new NullPointerException("Null bucketName");
      }
      this.bucketName = bucketName;
      return this;
    }
    @Override
    public FolderInput.Builder objectKey(String objectKey) {
      if (objectKey == null) {
        throw new NullPointerException("Null objectKey");
      }
      this.objectKey = objectKey;
      return this;
    }
    /**
     * Fails fast with IllegalStateException when the key has not been set, rather than returning
     * null.
     */
    @Override
    public String objectKey() {
      if (objectKey == null) {
        throw new IllegalStateException("Property \"objectKey\" has not been set");
      }
      return objectKey;
    }
    @Override
    public FolderInput.Builder lastModified(Long lastModified) {
      if (lastModified == null) {
        throw new NullPointerException("Null lastModified");
      }
      this.lastModified = lastModified;
      return this;
    }
    /**
     * A boxed Boolean is required; passing null fails here even though false would be accepted.
     */
    @Override
    public FolderInput.Builder enableStrayContentDeletion(Boolean enableStrayContentDeletion) {
      if (enableStrayContentDeletion == null) {
        throw new NullPointerException("Null enableStrayContentDeletion");
      }
      this.enableStrayContentDeletion = enableStrayContentDeletion;
      return this;
    }
    @Override
    FolderInput autoBuild() {
      // Builds one message naming every unset field in declaration order, e.g. missing parentId
      // and lastModified gives "Missing required properties: parentId lastModified".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (parentId == null) {
        missing += " parentId";
      }
      if (bucketName == null) {
        missing += " bucketName";
      }
      if (objectKey == null) {
        missing += " objectKey";
      }
      if (lastModified == null) {
        missing += " lastModified";
      }
      if (enableStrayContentDeletion == null) {
        missing += " enableStrayContentDeletion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Only path to the private constructor, so every FolderInput instance has passed the checks
      // above.
      return new AutoValue_FolderInput(
          this.inputId,
          this.parentId,
          this.bucketName,
          this.objectKey,
          this.lastModified,
          this.enableStrayContentDeletion);
    }
  }

}
