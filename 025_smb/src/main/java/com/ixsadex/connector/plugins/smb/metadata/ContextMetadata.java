package com.ixsadex.connector.plugins.smb.metadata;

import com.google.auto.value.AutoValue;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

/**
 * Holds metadata for computing relative document acls, where:
 *
 * <ul>
 *   <li>lastModified: last modified timestamp
 *   <li>allowShareAcl: set of acls permitted to access the share
 *   <li>denyShareAcl: set of acls restricted from accessing the share
 * </ul>
 */
@AutoValue
@GenerateTypeAdapter
public abstract class ContextMetadata {

  public abstract long lastModified();

  public abstract ShareAclsMetadata shareAcls();

  /**
   * The returned builder starts empty. build() throws IllegalStateException unless both
   * lastModified and shareAcls were set.
   */
  public static Builder builder() {
    return new AutoValue_ContextMetadata.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder lastModified(long lastModified);

    public abstract Builder shareAcls(ShareAclsMetadata shareAcls);

    abstract ContextMetadata autoBuild();

    /**
     * Public entry point over the package-private autoBuild, which does the required-property
     * check.
     */
    public ContextMetadata build() {
      return autoBuild();
    }
  }
}
