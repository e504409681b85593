/*
 * Immutable BucketInput holding an id and the stray-deletion flag, created only through its
 * Builder, which rejects a null id and requires both values before building; equals and hashCode
 * cover both fields.
 */
package com.ixsadex.connector.plugins.s3.input;

final class AutoValue_BucketInput extends BucketInput {

  private final String inputId;

  private final boolean enableStrayDeletion;

  private AutoValue_BucketInput(
      String inputId,
      boolean enableStrayDeletion) {
    this.inputId = inputId;
    this.enableStrayDeletion = enableStrayDeletion;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public boolean enableStrayDeletion() {
    return enableStrayDeletion;
  }

  @Override
  public String toString() {
    return "BucketInput{"
        + "inputId=" + inputId + ", "
        + "enableStrayDeletion=" + enableStrayDeletion
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any BucketInput by accessor values, not only this class; inputId is never null here
    // because autoBuild requires it.
    if (o instanceof BucketInput) {
      BucketInput that = (BucketInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.enableStrayDeletion == that.enableStrayDeletion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    // Mixes in the same values Boolean.hashCode gives, 1231 for true and 1237 for false; the
    // multiplications wrap on int overflow.
    h$ ^= enableStrayDeletion ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends BucketInput.Builder {
    private String inputId;
    /**
     * Boxed so that null can mark the flag as not yet set, which a primitive could not tell apart
     * from false.
     */
    private Boolean enableStrayDeletion;
    Builder() {
    }
    @Override
    BucketInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public BucketInput.Builder enableStrayDeletion(boolean enableStrayDeletion) {
      this.enableStrayDeletion = enableStrayDeletion;
      return this;
    }
    @Override
    BucketInput autoBuild() {
      String missing = "";
      if (inputId == null) {
        // Collects every missing name before failing, e.g. with neither set the message is
        // "Missing required properties: inputId enableStrayDeletion".
        missing += " inputId";
      }
      if (enableStrayDeletion == null) {
        missing += " enableStrayDeletion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BucketInput(
          this.inputId,
          this.enableStrayDeletion);
    }
  }

}
