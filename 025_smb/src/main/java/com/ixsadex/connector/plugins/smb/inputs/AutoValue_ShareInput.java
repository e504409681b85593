/*
 * Holds an immutable ShareInput value: an input id, a URIMetadata, a parent id and an optional
 * list of path strings, with value-based equality, hashing and text form. The nested Builder
 * gathers these properties. ShareInput.build reads uriMetadata back through the builder to form
 * the id, sets inputId and calls autoBuild. autoBuild requires the three non-list properties and
 * passes the list through as given, possibly null.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.ixsadex.connector.plugins.smb.inject.Nullable;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import java.util.List;

final class AutoValue_ShareInput extends ShareInput {

  private final String inputId;
  private final URIMetadata uriMetadata;
  private final String parentId;
  /**
   * The only field that may be null; it holds the list reference passed to the builder rather than
   * a copy.
   */
  private final @Nullable List<String> paths;

  private AutoValue_ShareInput(
      String inputId,
      URIMetadata uriMetadata,
      String parentId,
      @Nullable List<String> paths) {
    this.inputId = inputId;
    this.uriMetadata = uriMetadata;
    this.parentId = parentId;
    this.paths = paths;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public URIMetadata uriMetadata() {
    return uriMetadata;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public @Nullable List<String> paths() {
    return paths;
  }

  @Override
  public String toString() {
    return "ShareInput{"
        + "inputId=" + inputId + ", "
        + "uriMetadata=" + uriMetadata + ", "
        + "parentId=" + parentId + ", "
        + "paths=" + paths
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ShareInput) {
      ShareInput that = (ShareInput) o;
      // Compares the three required fields directly and paths null-safely: two inputs that both
      // lack paths are equal, while one with an empty list and one with null are not.
      return (this.inputId.equals(that.inputId()))
           && (this.uriMetadata.equals(that.uriMetadata()))
           && (this.parentId.equals(that.parentId()))
           && (this.paths == null ? that.paths() == null : this.paths.equals(that.paths()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= inputId.hashCode();
    h *= 1000003;
    h ^= uriMetadata.hashCode();
    h *= 1000003;
    h ^= parentId.hashCode();
    h *= 1000003;
    // A null list contributes 0, while an empty list contributes its own hash, which for a
    // standard List is 1, so these two unequal cases also hash differently at this step.
    h ^= (paths == null) ? 0 : paths.hashCode();
    return h;
  }

  static final class Builder extends ShareInput.Builder {
    private String inputId;
    private URIMetadata uriMetadata;
    private String parentId;
    private @Nullable List<String> paths;
    Builder() {
    }
    @Override
    ShareInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public ShareInput.Builder uriMetadata(URIMetadata uriMetadata) {
      if (uriMetadata == null) {
        throw new NullPointerException("Null uriMetadata");
      }
      this.uriMetadata = uriMetadata;
      return this;
    }
    @Override
    URIMetadata uriMetadata() {
      if (uriMetadata == null) {
        throw new IllegalStateException("Property \"uriMetadata\" has not been set");
      }
      return uriMetadata;
    }
    @Override
    public ShareInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    public ShareInput.Builder paths(List<String> paths) {
      this.paths = paths;
      return this;
    }
    @Override
    ShareInput autoBuild() {
      // Only inputId, uriMetadata and parentId are checked here; a missing paths list is not an
      // error.
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.uriMetadata == null) {
        missing += " uriMetadata";
      }
      if (this.parentId == null) {
        missing += " parentId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ShareInput(
          this.inputId,
          this.uriMetadata,
          this.parentId,
          this.paths);
    }
  }

}
