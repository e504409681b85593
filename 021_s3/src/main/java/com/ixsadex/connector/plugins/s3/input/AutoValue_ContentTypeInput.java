/*
 * Immutable ContentTypeInput of an id, bucket name and object key, all non-null. The Builder
 * rejects null in each setter, and autoBuild fails if any of the three was never set, so equals
 * and hashCode can call methods on every field without null checks.
 */
package com.ixsadex.connector.plugins.s3.input;

final class AutoValue_ContentTypeInput extends ContentTypeInput {

  private final String inputId;

  private final String bucketName;

  private final String objectKey;

  private AutoValue_ContentTypeInput(
      String inputId,
      String bucketName,
      String objectKey) {
    this.inputId = inputId;
    this.bucketName = bucketName;
    this.objectKey = objectKey;
  }

  @Override
  public String inputId() {
    return inputId;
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
  public String toString() {
    return "ContentTypeInput{"
        + "inputId=" + inputId + ", "
        + "bucketName=" + bucketName + ", "
        + "objectKey=" + objectKey
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any ContentTypeInput through its accessors, so another implementation with
    // equal values is equal.
    if (o instanceof ContentTypeInput) {
      ContentTypeInput that = (ContentTypeInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.bucketName.equals(that.bucketName()))
           && (this.objectKey.equals(that.objectKey()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 then XORs the
    // field's hash; the order of fields changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= bucketName.hashCode();
    h$ *= 1000003;
    h$ ^= objectKey.hashCode();
    return h$;
  }

  static final class Builder extends ContentTypeInput.Builder {
    private String inputId;
    private String bucketName;
    private String objectKey;
    Builder() {
    }
    /**
     * Package-private, so only code in this package can set the id.
     */
    @Override
    ContentTypeInput.Builder inputId(String inputId) {
      // A null argument fails here at once with NullPointerException rather than later in
      // autoBuild.
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public ContentTypeInput.Builder bucketName(String bucketName) {
      if (bucketName == null) {
        throw new NullPointerException("Null bucketName");
      }
      this.bucketName = bucketName;
      return this;
    }
    @Override
    public ContentTypeInput.Builder objectKey(String objectKey) {
      if (objectKey == null) {
        throw new NullPointerException("Null objectKey");
      }
      this.objectKey = objectKey;
      return this;
    }
    @Override
    ContentTypeInput autoBuild() {
      // Names of unset fields accumulate with a leading space, e.g. only bucketName set gives
      // "Missing required properties: inputId objectKey".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (bucketName == null) {
        missing += " bucketName";
      }
      if (objectKey == null) {
        missing += " objectKey";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ContentTypeInput(
          this.inputId,
          this.bucketName,
          this.objectKey);
    }
  }

}
