/*
 * Abstract value type for a share's allowed and denied ACL sets. Instances come from builder(),
 * which returns the concrete builder, or from empty(), a shortcut for a record with no entries.
 * Because that builder's setters reject null, records made through it hold two non-null sets.
 */
package com.ixsadex.connector.plugins.smb.metadata;

import com.google.auto.value.AutoValue;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.util.Collections;
import java.util.Set;

/** Holds the allowed and denied access control lists of a share. */
@AutoValue
@GenerateTypeAdapter
public abstract class ShareAclsMetadata {

  public abstract Set<String> allowShareAcl();

  public abstract Set<String> denyShareAcl();

  /**
   * Both sets are the shared immutable empty set, so callers cannot add entries to the returned
   * record.
   */
  public static ShareAclsMetadata empty() {
    return ShareAclsMetadata.builder()
        .allowShareAcl(Collections.emptySet())
        .denyShareAcl(Collections.emptySet())
        .build();
  }

  public static Builder builder() {
    return new AutoValue_ShareAclsMetadata.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder allowShareAcl(Set<String> allowShareAcl);

    public abstract Builder denyShareAcl(Set<String> denyShareAcl);

    abstract ShareAclsMetadata autoBuild();

    public ShareAclsMetadata build() {
      return autoBuild();
    }
  }
}
