/*
 * Immutable PaginationInput carrying an id, bucket name, prefix and an optional continuation
 * token. The first three are required and non-null; the token may be null, both in the builder and
 * in the built value. equals and hashCode treat a null token as a value of its own, so two inputs
 * that differ only in whether one has a token are unequal.
 */
package com.ixsadex.connector.plugins.s3.input;

import javax.annotation.Nullable;

final class AutoValue_PaginationInput extends PaginationInput {

  private final String inputId;

  private final String bucketName;

  private final String prefix;

  /**
   * Nullable; when no token was set the accessor returns null.
   */
  private final String continuationToken;

  private AutoValue_PaginationInput(
      String inputId,
      String bucketName,
      String prefix,
      @Nullable String continuationToken) {
    this.inputId = inputId;
    this.bucketName = bucketName;
    this.prefix = prefix;
    this.continuationToken = continuationToken;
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
  public String prefix() {
    return prefix;
  }

  @Nullable
  @Override
  public String continuationToken() {
    return continuationToken;
  }

  @Override
  public String toString() {
    // A null token prints as "null".
    return "PaginationInput{"
        + "inputId=" + inputId + ", "
        + "bucketName=" + bucketName + ", "
        + "prefix=" + prefix + ", "
        + "continuationToken=" + continuationToken
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PaginationInput) {
      PaginationInput that = (PaginationInput) o;
      // The token comparison is null-safe: two null tokens match, while a null and a non-null
      // token never do.
      return (this.inputId.equals(that.inputId()))
           && (this.bucketName.equals(that.bucketName()))
           && (this.prefix.equals(that.prefix()))
           && ((this.continuationToken == null) ? (that.continuationToken() == null) : this.continuationToken.equals(that.continuationToken()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= bucketName.hashCode();
    h$ *= 1000003;
    h$ ^= prefix.hashCode();
    h$ *= 1000003;
    // A null token contributes 0 to the hash, keeping hashCode consistent with the null-tolerant
    // equals.
    h$ ^= (continuationToken == null) ? 0 : continuationToken.hashCode();
    return h$;
  }

  /**
   * Setters may be called in any order; nothing is checked across fields until autoBuild.
   */
  static final class Builder extends PaginationInput.Builder {
    private String inputId;
    private String bucketName;
    private String prefix;
    private String continuationToken;
    Builder() {
    }
    /**
     * Package-private setter, so only code in this package can assign the id.
     */
    @Override
    PaginationInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public PaginationInput.Builder bucketName(String bucketName) {
      if (bucketName == null) {
        throw new NullPointerException("Null bucketName");
      }
      this.bucketName = bucketName;
      return this;
    }
    @Override
    public PaginationInput.Builder prefix(String prefix) {
      if (prefix == null) {
        throw new NullPointerException("Null prefix");
      }
      this.prefix = prefix;
      return this;
    }
    /**
     * No null check: passing null clears a token set earlier.
     */
    @Override
    public PaginationInput.Builder continuationToken(@Nullable String continuationToken) {
      this.continuationToken = continuationToken;
      return this;
    }
    @Override
    PaginationInput autoBuild() {
      // The token is absent from this check, so a builder with only inputId, bucketName and prefix
      // set builds with a null token.
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (bucketName == null) {
        missing += " bucketName";
      }
      if (prefix == null) {
        missing += " prefix";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PaginationInput(
          this.inputId,
          this.bucketName,
          this.prefix,
          this.continuationToken);
    }
  }

}
