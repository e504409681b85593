/*
 * Immutable value class that pairs a long modification timestamp with a share ACL record. Its
 * constructor is reached only through the nested builder's autoBuild, which collects the two
 * values first. Equality and hashing compare both fields and accept any ContextMetadata subclass
 * on the other side, so instances compare by content rather than by identity.
 */
package com.ixsadex.connector.plugins.smb.metadata;

final class AutoValue_ContextMetadata extends ContextMetadata {

  private final long lastModified;

  private final ShareAclsMetadata shareAcls;

  private AutoValue_ContextMetadata(
      long lastModified,
      ShareAclsMetadata shareAcls) {
    this.lastModified = lastModified;
    this.shareAcls = shareAcls;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public ShareAclsMetadata shareAcls() {
    return shareAcls;
  }

  @Override
  public String toString() {
    return "ContextMetadata{"
        + "lastModified=" + lastModified + ", "
        + "shareAcls=" + shareAcls
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ContextMetadata) {
      ContextMetadata that = (ContextMetadata) o;
      return this.lastModified == that.lastModified()
          && this.shareAcls.equals(that.shareAcls());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, e.g. 0x1_00000002
    // gives 1 ^ 2 = 3.
    h$ ^= (int) ((lastModified >>> 32) ^ lastModified);
    h$ *= 1000003;
    h$ ^= shareAcls.hashCode();
    return h$;
  }

  static final class Builder extends ContextMetadata.Builder {
    /**
     * Boxed Long so that null can mean never set; a primitive would default to 0, and autoBuild
     * could not tell a missing timestamp from a real zero.
     */
    private Long lastModified;
    private ShareAclsMetadata shareAcls;
    Builder() {
    }
    @Override
    public ContextMetadata.Builder lastModified(long lastModified) {
      this.lastModified = lastModified;
      return this;
    }
    @Override
    public ContextMetadata.Builder shareAcls(ShareAclsMetadata shareAcls) {
      if (shareAcls == null) {
        throw new NullPointerException("Null shareAcls");
      }
      this.shareAcls = shareAcls;
      return this;
    }
    @Override
    ContextMetadata autoBuild() {
      // Gathers every missing property before failing, so a builder with neither value set throws
      // one exception naming " lastModified shareAcls".
      String missing = "";
      if (this.lastModified == null) {
        missing += " lastModified";
      }
      if (this.shareAcls == null) {
        missing += " shareAcls";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ContextMetadata(
          this.lastModified,
          this.shareAcls);
    }
  }

}
