/*
 * Holds an immutable PathInput value: a URIMetadata, its ShareAclsMetadata, a parent id and an
 * input id, with value-based equality, hashing and text form. The nested Builder collects the four
 * properties and rejects null in each setter. PathInput.build reads uriMetadata back through the
 * builder to form the id, sets inputId, then calls autoBuild. autoBuild fails if any property is
 * still unset and otherwise calls the private constructor, so instances of this class come only
 * from that builder.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

final class AutoValue_PathInput extends PathInput {

  /**
   * All four fields are non-null once built, because autoBuild refuses to construct while any of
   * them is unset; equals and hashCode rely on that and dereference them directly.
   */
  private final String inputId;
  private final URIMetadata uriMetadata;
  private final String parentId;
  private final ShareAclsMetadata shareAclsMetadata;

  private AutoValue_PathInput(
      String inputId,
      URIMetadata uriMetadata,
      String parentId,
      ShareAclsMetadata shareAclsMetadata) {
    this.inputId = inputId;
    this.uriMetadata = uriMetadata;
    this.parentId = parentId;
    this.shareAclsMetadata = shareAclsMetadata;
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
  public ShareAclsMetadata shareAclsMetadata() {
    return shareAclsMetadata;
  }

  @Override
  public String toString() {
    return "PathInput{"
        + "inputId=" + inputId + ", "
        + "uriMetadata=" + uriMetadata + ", "
        + "parentId=" + parentId + ", "
        + "shareAclsMetadata=" + shareAclsMetadata
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PathInput, not only this class, and compares through its accessors, so another
    // implementation holding the same four values counts as equal.
    if (o instanceof PathInput) {
      PathInput that = (PathInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.uriMetadata.equals(that.uriMetadata()))
           && (this.parentId.equals(that.parentId()))
           && (this.shareAclsMetadata.equals(that.shareAclsMetadata()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // the field's hash. Reordering the steps changes the resulting values, while equal objects
    // still hash alike because equals compares the same four fields.
    int h = 1;
    h *= 1000003;
    h ^= inputId.hashCode();
    h *= 1000003;
    h ^= uriMetadata.hashCode();
    h *= 1000003;
    h ^= parentId.hashCode();
    h *= 1000003;
    h ^= shareAclsMetadata.hashCode();
    return h;
  }

  static final class Builder extends PathInput.Builder {
    private String inputId;
    private URIMetadata uriMetadata;
    private String parentId;
    private ShareAclsMetadata shareAclsMetadata;
    Builder() {
    }
    @Override
    PathInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public PathInput.Builder uriMetadata(URIMetadata uriMetadata) {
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
    public PathInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    public PathInput.Builder shareAclsMetadata(ShareAclsMetadata shareAclsMetadata) {
      if (shareAclsMetadata == null) {
        throw new NullPointerException("Null shareAclsMetadata");
      }
      this.shareAclsMetadata = shareAclsMetadata;
      return this;
    }
    @Override
    PathInput autoBuild() {
      // Collects the name of every unset property before failing, so one exception lists them all;
      // with inputId and parentId unset the message reads "Missing required properties: inputId
      // parentId".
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
      if (this.shareAclsMetadata == null) {
        missing += " shareAclsMetadata";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_PathInput(
          this.inputId,
          this.uriMetadata,
          this.parentId,
          this.shareAclsMetadata);
    }
  }

}
