/*
 * Immutable value for a folder input, holding the same five properties as a file input: id, URI,
 * modification time, parent id and share ACLs. ShareProcessor builds one for a share root, with
 * modified set to 0. Instances come only from the nested Builder, whose setters reject null and
 * whose autoBuild requires every property to be set. No field is therefore null, so equals,
 * hashCode and toString use all five without null checks.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

final class AutoValue_FolderInput extends FolderInput
{
  private final String inputId;
  private final URIMetadata uriMetadata;
  private final long modified;
  private final String parentId;
  private final ShareAclsMetadata shareAclsMetadata;

  private AutoValue_FolderInput(
    String inputId,
    URIMetadata uriMetadata,
    long modified,
    String parentId,
    ShareAclsMetadata shareAclsMetadata)
  {
    this.inputId = inputId;
    this.uriMetadata = uriMetadata;
    this.modified = modified;
    this.parentId = parentId;
    this.shareAclsMetadata = shareAclsMetadata;
  }

  @Override
  public String inputId()
  {
    return inputId;
  }

  @Override
  public URIMetadata uriMetadata()
  {
    return uriMetadata;
  }

  @Override
  public long modified()
  {
    return modified;
  }

  @Override
  public String parentId()
  {
    return parentId;
  }

  @Override
  public ShareAclsMetadata shareAclsMetadata()
  {
    return shareAclsMetadata;
  }

  @Override
  public String toString()
  {
    return "FolderInput{"
      + "inputId=" + inputId + ", "
      + "uriMetadata=" + uriMetadata + ", "
      + "modified=" + modified + ", "
      + "parentId=" + parentId + ", "
      + "shareAclsMetadata=" + shareAclsMetadata
      + "}";
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    // Equality holds with any FolderInput whose accessors return equal values, not only with
    // another instance of this class.
    if (o instanceof FolderInput) {
      FolderInput that = (FolderInput) o;
      return this.inputId.equals(that.inputId())
        && this.uriMetadata.equals(that.uriMetadata())
        && this.modified == that.modified()
        && this.parentId.equals(that.parentId())
        && this.shareAclsMetadata.equals(that.shareAclsMetadata());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Same fixed-order multiply-and-XOR folding over all five fields, so folder inputs that are
    // equal give equal hashes, as equals requires.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= uriMetadata.hashCode();
    h$ *= 1000003;
    // XOR of the upper and lower halves of modified before narrowing to int; a value such as 5L <<
    // 32 hashes here like 5.
    h$ ^= (int) ((modified >>> 32) ^ modified);
    h$ *= 1000003;
    h$ ^= parentId.hashCode();
    h$ *= 1000003;
    h$ ^= shareAclsMetadata.hashCode();
    return h$;
  }

  static final class Builder extends FolderInput.Builder
  {
    private String inputId;
    private URIMetadata uriMetadata;
    /**
     * Null here means modified was never set, and autoBuild reports it as missing; 0 is a valid
     * time, which ShareProcessor sets for the share root.
     */
    private Long modified;
    private String parentId;
    private ShareAclsMetadata shareAclsMetadata;

    Builder()
    {
    }

    @Override
    FolderInput.Builder inputId(String inputId)
    {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }

    @Override
    public FolderInput.Builder uriMetadata(URIMetadata uriMetadata)
    {
      if (uriMetadata == null) {
        throw new NullPointerException("Null uriMetadata");
      }
      this.uriMetadata = uriMetadata;
      return this;
    }

    @Override
    URIMetadata uriMetadata()
    {
      if (uriMetadata == null) {
        throw new IllegalStateException("Property \"uriMetadata\" has not been set");
      }
      return uriMetadata;
    }

    @Override
    public FolderInput.Builder modified(long modified)
    {
      this.modified = modified;
      return this;
    }

    @Override
    public FolderInput.Builder parentId(String parentId)
    {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }

    @Override
    public FolderInput.Builder shareAclsMetadata(ShareAclsMetadata shareAclsMetadata)
    {
      if (shareAclsMetadata == null) {
        throw new NullPointerException("Null shareAclsMetadata");
      }
      this.shareAclsMetadata = shareAclsMetadata;
      return this;
    }

    @Override
    FolderInput autoBuild()
    {
      // Every unset property is appended with a leading space, so one exception names all the gaps
      // at once, e.g. " parentId shareAclsMetadata" after "Missing required properties:".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (uriMetadata == null) {
        missing += " uriMetadata";
      }
      if (modified == null) {
        missing += " modified";
      }
      if (parentId == null) {
        missing += " parentId";
      }
      if (shareAclsMetadata == null) {
        missing += " shareAclsMetadata";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FolderInput(
        this.inputId,
        this.uriMetadata,
        this.modified,
        this.parentId,
        this.shareAclsMetadata);
    }
  }

}
