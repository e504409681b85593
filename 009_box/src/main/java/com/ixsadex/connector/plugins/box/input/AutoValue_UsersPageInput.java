/*
 * Immutable value implementation of UsersPageInput that holds an input id, an optional paging
 * marker and a flag for fetching the root folder. The Builder accepts null only for nextMarker. It
 * keeps fetchRootFolder as a boxed Boolean so autoBuild can tell an unset flag from false and
 * reject it, and it then unboxes the flag into the primitive field.
 */
package com.ixsadex.connector.plugins.box.input;

import javax.annotation.Nullable;

final class AutoValue_UsersPageInput extends UsersPageInput {
  private final String inputId;
  private final String nextMarker;
  private final boolean fetchRootFolder;

  private AutoValue_UsersPageInput(String inputId, @Nullable String nextMarker, boolean fetchRootFolder) {
    this.inputId = inputId;
    this.nextMarker = nextMarker;
    this.fetchRootFolder = fetchRootFolder;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  @Nullable
  public String nextMarker() {
    return nextMarker;
  }

  @Override
  public boolean fetchRootFolder() {
    return fetchRootFolder;
  }

  @Override
  public String toString() {
    return "UsersPageInput{inputId=" + inputId + ", nextMarker=" + nextMarker + ", fetchRootFolder="
        + fetchRootFolder + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UsersPageInput) {
      UsersPageInput that = (UsersPageInput) o;
      // nextMarker is the only nullable field, so it is compared null-safely, and the boolean is
      // compared with ==.
      return inputId.equals(that.inputId())
          && (nextMarker == null ? that.nextMarker() == null : nextMarker.equals(that.nextMarker()))
          && fetchRootFolder == that.fetchRootFolder();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    // A null marker adds 0, which matches equals treating two null markers as equal.
    h$ ^= nextMarker == null ? 0 : nextMarker.hashCode();
    h$ *= 1000003;
    // Uses the same constants as Boolean.hashCode: 1231 for true and 1237 for false.
    h$ ^= fetchRootFolder ? 1231 : 1237;
    return h$;
  }
  
  static final class Builder extends UsersPageInput.Builder {
    
    private String inputId;
    private String nextMarker;
    /**
     * Boxed so that null can mean "not yet set"; a primitive would default to false, and autoBuild
     * could not detect that it was never set.
     */
    private Boolean fetchRootFolder;
    Builder() {
    }
    
    UsersPageInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    
    /**
     * No null check, because a null marker is allowed.
     */
    public UsersPageInput.Builder nextMarker(String nextMarker) {
      this.nextMarker = nextMarker;
      return this;
    }
    
    public UsersPageInput.Builder fetchRootFolder(boolean fetchRootFolder) {
      this.fetchRootFolder = fetchRootFolder;
      return this;
    }
    
    UsersPageInput autoBuild() {
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      // A builder with only inputId set fails with "Missing required properties: fetchRootFolder",
      // even though false would be a valid value.
      if (this.fetchRootFolder == null) {
        missing += " fetchRootFolder";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UsersPageInput(
          this.inputId,
          this.nextMarker,
          this.fetchRootFolder);
    }
  }

}
