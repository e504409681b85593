/*
 * Abstract value type for an SMB location made of a server, a share and an optional path.
 * builder() presets the path to EMPTY_PATH, so a URIMetadata built without calling path() holds
 * that value rather than null. Only an explicit path(null) gives a null path.
 */
package com.ixsadex.connector.plugins.smb.metadata;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.smb.inject.Nullable;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

/** Holds metadata for URI location mapping. */
@AutoValue
@GenerateTypeAdapter
public abstract class URIMetadata {

  private static final String EMPTY_PATH = "";

  public abstract String server();

  public abstract String share();

  public abstract @Nullable String path();

  /**
   * EMPTY_PATH is applied before the builder is returned, so a later path() call from the caller
   * overrides it.
   */
  public static Builder builder() {
    return new AutoValue_URIMetadata.Builder().path(EMPTY_PATH);
  }

  /** Builder responsible for building a URIMetadata object. */
  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder server(String server);

    public abstract Builder share(String share);

    public abstract @Nullable Builder path(String path);

    abstract URIMetadata autoBuild();

    public URIMetadata build() {
      return autoBuild();
    }
  }
}
