/*
 * Immutable holder for one page request of users: an inputId, an optional nextMarker and a
 * fetchRootFolder flag. equals, hashCode and toString use all three. The Builder stores
 * fetchRootFolder as a boxed Boolean so autoBuild can tell "never set" apart from false. inputId
 * and fetchRootFolder are required, and nextMarker is optional.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import javax.annotation.Nullable;

final class AutoValue_UsersPageInput extends UsersPageInput {

  private final String inputId;
  /**
   * May be null; equals treats two null markers as equal, and hashCode counts null as 0.
   */
  private final @Nullable String nextMarker;
  private final boolean fetchRootFolder;

  private AutoValue_UsersPageInput(
      String inputId,
      @Nullable String nextMarker,
      boolean fetchRootFolder) {
    this.inputId = inputId;
    this.nextMarker = nextMarker;
    this.fetchRootFolder = fetchRootFolder;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public @Nullable String nextMarker() {
    return nextMarker;
  }

  @Override
  public boolean fetchRootFolder() {
    return fetchRootFolder;
  }

  @Override
  public String toString() {
    return "UsersPageInput{"
        + "inputId=" + inputId + ", "
        + "nextMarker=" + nextMarker + ", "
        + "fetchRootFolder=" + fetchRootFolder
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UsersPageInput) {
      UsersPageInput that = (UsersPageInput) o;
      return this.inputId.equals(that.inputId())
          && (this.nextMarker == null ? that.nextMarker() == null : this.nextMarker.equals(that.nextMarker()))
          && this.fetchRootFolder == that.fetchRootFolder();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= (nextMarker == null) ? 0 : nextMarker.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= fetchRootFolder ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends UsersPageInput.Builder {
    private String inputId;
    private String nextMarker;
    /**
     * Boxed so that null can mean unset; a primitive would default to false and hide a missing
     * call.
     */
    private Boolean fetchRootFolder;
    @Override
    UsersPageInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public UsersPageInput.Builder nextMarker(String nextMarker) {
      this.nextMarker = nextMarker;
      return this;
    }
    @Override
    public UsersPageInput.Builder fetchRootFolder(boolean fetchRootFolder) {
      this.fetchRootFolder = fetchRootFolder;
      return this;
    }
    @Override
    UsersPageInput autoBuild() {
      // Only inputId and fetchRootFolder are checked; nextMarker can stay null.
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (fetchRootFolder == null) {
        missing += " fetchRootFolder";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UsersPageInput(
          inputId,
          nextMarker,
          fetchRootFolder);
    }
  }

}
