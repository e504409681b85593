/*
 * Immutable holder for an allow set and a deny set of ACL strings, built only through its nested
 * builder. The builder rejects null sets as soon as they are passed and rejects unset ones at
 * autoBuild. Equality delegates to Set.equals on each field, so records with the same entries in
 * different set implementations or iteration orders still compare equal, and hashCode mixes both
 * set hashes to match.
 */
package com.ixsadex.connector.plugins.smb.metadata;

import java.util.Set;

final class AutoValue_ShareAclsMetadata extends ShareAclsMetadata {

  private final Set<String> allowShareAcl;

  private final Set<String> denyShareAcl;

  private AutoValue_ShareAclsMetadata(
      Set<String> allowShareAcl,
      Set<String> denyShareAcl) {
    // The sets are stored as passed, without copying, so later changes a caller makes to a mutable
    // set show through this object and alter its hash.
    this.allowShareAcl = allowShareAcl;
    this.denyShareAcl = denyShareAcl;
  }

  @Override
  public Set<String> allowShareAcl() {
    return allowShareAcl;
  }

  @Override
  public Set<String> denyShareAcl() {
    return denyShareAcl;
  }

  @Override
  public String toString() {
    return "ShareAclsMetadata{"
        + "allowShareAcl=" + allowShareAcl + ", "
        + "denyShareAcl=" + denyShareAcl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ShareAclsMetadata) {
      ShareAclsMetadata that = (ShareAclsMetadata) o;
      return this.allowShareAcl.equals(that.allowShareAcl())
          && this.denyShareAcl.equals(that.denyShareAcl());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Each step multiplies by 1000003 before XORing in the next field's hash, so swapping the
    // allow and deny sets normally gives a different hash.
    h$ ^= allowShareAcl.hashCode();
    h$ *= 1000003;
    h$ ^= denyShareAcl.hashCode();
    return h$;
  }

  static final class Builder extends ShareAclsMetadata.Builder {
    private Set<String> allowShareAcl;
    private Set<String> denyShareAcl;
    Builder() {
    }
    @Override
    public ShareAclsMetadata.Builder allowShareAcl(Set<String> allowShareAcl) {
      if (allowShareAcl == null) {
        throw new NullPointerException("Null allowShareAcl");
      }
      this.allowShareAcl = allowShareAcl;
      return this;
    }
    @Override
    public ShareAclsMetadata.Builder denyShareAcl(Set<String> denyShareAcl) {
      if (denyShareAcl == null) {
        throw new NullPointerException("Null denyShareAcl");
      }
      this.denyShareAcl = denyShareAcl;
      return this;
    }
    @Override
    ShareAclsMetadata autoBuild() {
      // The setters' null checks mean a field is null here only if its setter was never called;
      // both missing names are listed in one message.
      String missing = "";
      if (this.allowShareAcl == null) {
        missing += " allowShareAcl";
      }
      if (this.denyShareAcl == null) {
        missing += " denyShareAcl";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ShareAclsMetadata(
          this.allowShareAcl,
          this.denyShareAcl);
    }
  }

}
