/*
 * Immutable record of an SMB location: a required server and share, plus a path that may be null.
 * Its builder throws NullPointerException at once for a null server or share, accepts a null path,
 * and at autoBuild lists any required field that was never set. Equality and hashing treat a null
 * path as a value of its own, equal only to another null path.
 */
package com.ixsadex.connector.plugins.smb.metadata;

import com.ixsadex.connector.plugins.smb.inject.Nullable;

final class AutoValue_URIMetadata extends URIMetadata {

  private final String server;

  private final String share;

  /**
   * The only field allowed to be null; equals, hashCode and toString each handle that case, and
   * toString prints it as "path=null".
   */
  private final @Nullable String path;

  private AutoValue_URIMetadata(
      String server,
      String share,
      @Nullable String path) {
    this.server = server;
    this.share = share;
    this.path = path;
  }

  @Override
  public String server() {
    return server;
  }

  @Override
  public String share() {
    return share;
  }

  @Override
  public @Nullable String path() {
    return path;
  }

  @Override
  public String toString() {
    return "URIMetadata{"
        + "server=" + server + ", "
        + "share=" + share + ", "
        + "path=" + path
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof URIMetadata) {
      URIMetadata that = (URIMetadata) o;
      return this.server.equals(that.server())
          && this.share.equals(that.share())
          && (this.path == null ? that.path() == null : this.path.equals(that.path()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= server.hashCode();
    h$ *= 1000003;
    h$ ^= share.hashCode();
    h$ *= 1000003;
    // A null path contributes 0 instead of calling hashCode on it, which would throw.
    h$ ^= (path == null) ? 0 : path.hashCode();
    return h$;
  }

  static final class Builder extends URIMetadata.Builder {
    private String server;
    private String share;
    private @Nullable String path;
    Builder() {
    }
    @Override
    public URIMetadata.Builder server(String server) {
      if (server == null) {
        throw new NullPointerException("Null server");
      }
      this.server = server;
      return this;
    }
    @Override
    public URIMetadata.Builder share(String share) {
      if (share == null) {
        throw new NullPointerException("Null share");
      }
      this.share = share;
      return this;
    }
    @Override
    public URIMetadata.Builder path(String path) {
      // Unlike server and share there is no null check, so calling path(null) clears any path set
      // earlier.
      this.path = path;
      return this;
    }
    @Override
    URIMetadata autoBuild() {
      // Path is left out of these checks because it is optional.
      String missing = "";
      if (this.server == null) {
        missing += " server";
      }
      if (this.share == null) {
        missing += " share";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_URIMetadata(
          this.server,
          this.share,
          this.path);
    }
  }

}
