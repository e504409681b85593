/*
 * Immutable RowInput with an input id, a parent id, the stray-content-deletion flag and the row
 * document map, all of them required. The nested Builder rejects null references, and build()
 * names every property that was never set. Equality and hashing cover all four values.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import java.util.Map;

final class AutoValue_RowInput extends RowInput {

  private final String inputId;

  private final String parentId;

  /**
   * Held as a Boolean object, but build() guarantees it is non-null, so calling equals and
   * hashCode on it cannot throw.
   */
  private final Boolean strayContentDeletionEnabled;

  private final Map<String, Object> document;

  private AutoValue_RowInput(
      String inputId,
      String parentId,
      Boolean strayContentDeletionEnabled,
      Map<String, Object> document) {
    this.inputId = inputId;
    this.parentId = parentId;
    this.strayContentDeletionEnabled = strayContentDeletionEnabled;
    // The document map is kept as passed, without a copy, so later changes by the caller show
    // through document() and alter equality and the hash.
    this.document = document;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public Boolean strayContentDeletionEnabled() {
    return strayContentDeletionEnabled;
  }

  @Override
  public Map<String, Object> document() {
    return document;
  }

  @Override
  public String toString() {
    return "RowInput{"
        + "inputId=" + inputId + ", "
        + "parentId=" + parentId + ", "
        + "strayContentDeletionEnabled=" + strayContentDeletionEnabled + ", "
        + "document=" + document
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RowInput) {
      RowInput that = (RowInput) o;
      // Map equality compares entries regardless of the map implementation or iteration order, and
      // the flag compares by Boolean value.
      return (this.inputId.equals(that.inputId()))
           && (this.parentId.equals(that.parentId()))
           && (this.strayContentDeletionEnabled.equals(that.strayContentDeletionEnabled()))
           && (this.document.equals(that.document()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.inputId.hashCode();
    h$ *= 1000003;
    h$ ^= this.parentId.hashCode();
    h$ *= 1000003;
    // Boolean.hashCode gives 1231 for true and 1237 for false, so the flag always changes the hash
    // at this step.
    h$ ^= this.strayContentDeletionEnabled.hashCode();
    h$ *= 1000003;
    h$ ^= this.document.hashCode();
    return h$;
  }

  static final class Builder extends RowInput.Builder {
    private String inputId;
    private String parentId;
    private Boolean strayContentDeletionEnabled;
    private Map<String, Object> document;
    Builder() {
    }
    @Override
    public RowInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public RowInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    /**
     * The setter takes a primitive boolean, so it cannot receive null; autoboxing stores
     * Boolean.TRUE or Boolean.FALSE.
     */
    @Override
    public RowInput.Builder strayContentDeletionEnabled(boolean strayContentDeletionEnabled) {
      this.strayContentDeletionEnabled = strayContentDeletionEnabled;
      return this;
    }
    @Override
    public RowInput.Builder document(Map<String, Object> document) {
      if (document == null) {
        throw new NullPointerException("Null document");
      }
      this.document = document;
      return this;
    }
    @Override
    public RowInput build() {
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.parentId == null) {
        missing += " parentId";
      }
      // This is reached only when the flag setter was never called, since any call stores a
      // non-null value.
      if (this.strayContentDeletionEnabled == null) {
        missing += " strayContentDeletionEnabled";
      }
      if (this.document == null) {
        missing += " document";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RowInput(
          this.inputId,
          this.parentId,
          this.strayContentDeletionEnabled,
          this.document);
    }
  }

}
