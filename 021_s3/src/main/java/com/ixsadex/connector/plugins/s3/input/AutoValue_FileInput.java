/*
 * Immutable FileInput describing one S3 object: its id, parent id, bucket, key, last-modified
 * value and stray-content-deletion flag. All six are non-null: each Builder setter throws
 * NullPointerException on null, and autoBuild throws IllegalStateException listing any field never
 * set. Because of that, equals and hashCode dereference every field directly. The Builder also
 * exposes objectKey() so the key can be read back before the value is built.
 */
package com.ixsadex.connector.plugins.s3.input;

final class AutoValue_FileInput extends FileInput {

  private final String inputId;

  private final String parentId;

  private final String bucketName;

  private final String objectKey;

  /**
   * The boxed Long and Boolean are compared with equals and hashed with their own hashCode, not
   * with == or primitive arithmetic.
   */
  private final Long lastModified;

  private final Boolean enableStrayContentDeletion;

  private AutoValue_FileInput(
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
    return "FileInput{"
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
    // Any FileInput, including another implementation, is equal when all six accessor values are
    // equal.
    if (o instanceof FileInput) {
      FileInput that = (FileInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.parentId.equals(that.parentId()))
           && (this.bucketName.equals(that.bucketName()))
           && (this.objectKey.equals(that.objectKey()))
           && (this.lastModified.equals(that.lastModified()))
           && (this.enableStrayContentDeletion.equals(that.enableStrayContentDeletion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seeded with 1 and combined field by field in declaration order by multiplying by 1000003 and
    // XORing each hash; int overflow simply wraps.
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
    // Long.hashCode folds the high 32 bits into the low ones, so e.g. a lastModified of 5
    // contributes 5.
    h$ ^= lastModified.hashCode();
    h$ *= 1000003;
    // Boolean.hashCode contributes 1231 for true and 1237 for false.
    h$ ^= enableStrayContentDeletion.hashCode();
    return h$;
  }

  static final class Builder extends FileInput.Builder {
    private String inputId;
    private String parentId;
    private String bucketName;
    private String objectKey;
    private Long lastModified;
    private Boolean enableStrayContentDeletion;
    Builder() {
    }
    /**
     * Setters return the builder for chaining; calling one twice keeps the last non-null value.
     */
    @Override
    public FileInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public FileInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    public FileInput.Builder bucketName(String bucketName) {
      if (bucketName == null) {
        throw new NullPointerException("Null bucketName");
      }
      this.bucketName = bucketName;
      return this;
    }
    @Override
    public FileInput.Builder objectKey(String objectKey) {
      if (objectKey == null) {
        throw new NullPointerException("Null objectKey");
      }
      this.objectKey = objectKey;
      return this;
    }
    /**
     * Reading the key before it is set fails with IllegalStateException instead of returning null,
     * so callers cannot act on a missing key.
     */
    @Override
    public String objectKey() {
      if (objectKey == null) {
        throw new IllegalStateException("Property \"objectKey\" has not been set");
      }
      return objectKey;
    }
    /**
     * A null timestamp is rejected here; a value never set is only caught in autoBuild.
     */
    @Override
    public FileInput.Builder lastModified(Long lastModified) {
      if (lastModified == null) {
        throw new NullPointerException("Null lastModified");
      }
      this.lastModified = lastModified;
      return this;
    }
    @Override
    public FileInput.Builder enableStrayContentDeletion(Boolean enableStrayContentDeletion) {
      if (enableStrayContentDeletion == null) {
        throw new NullPointerException("Null enableStrayContentDeletion");
      }
      this.enableStrayContentDeletion = enableStrayContentDeletion;
      return this;
    }
    @Override
    FileInput autoBuild() {
      // Checks every field before throwing so one failure names all gaps, e.g. a builder with only
      // inputId and objectKey set reports "Missing required properties: parentId bucketName
      // lastModified enableStrayContentDeletion".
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
      // The private constructor is reached only from here, which is what guarantees the non-null
      // fields.
      return new AutoValue_FileInput(
          this.inputId,
          this.parentId,
          this.bucketName,
          this.objectKey,
          this.lastModified,
          this.enableStrayContentDeletion);
    }
  }

}
