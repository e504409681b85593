/*
 * Immutable value for a group: an id, a removed flag, two security identifiers and two timestamps
 * kept as strings. The nested builder requires id and removed and leaves the other four nullable.
 * equals, hashCode and toString all cover the six fields, treating two nulls as equal. equals
 * accepts any GroupImpl and reads the other side through its accessors.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import javax.annotation.Nullable;

final class AutoValue_GroupImpl extends GroupImpl {

  private final String id;

  /**
   * A primitive here, so a built group always carries a definite true or false.
   */
  private final boolean removed;

  private final String sid;

  private final String onPremSid;

  private final String createdDateTime;

  private final String renewedDateTime;

  /**
   * Reached only through Builder.build, after id and removed are known to be set.
   */
  private AutoValue_GroupImpl(
      String id,
      boolean removed,
      @Nullable String sid,
      @Nullable String onPremSid,
      @Nullable String createdDateTime,
      @Nullable String renewedDateTime) {
    this.id = id;
    this.removed = removed;
    this.sid = sid;
    this.onPremSid = onPremSid;
    this.createdDateTime = createdDateTime;
    this.renewedDateTime = renewedDateTime;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public boolean removed() {
    return removed;
  }

  @Nullable
  @Override
  public String sid() {
    return sid;
  }

  @Nullable
  @Override
  public String onPremSid() {
    return onPremSid;
  }

  @Nullable
  @Override
  public String createdDateTime() {
    return createdDateTime;
  }

  @Nullable
  @Override
  public String renewedDateTime() {
    return renewedDateTime;
  }

  @Override
  public String toString() {
    return "GroupImpl{"
        + "id=" + id + ", "
        + "removed=" + removed + ", "
        + "sid=" + sid + ", "
        + "onPremSid=" + onPremSid + ", "
        + "createdDateTime=" + createdDateTime + ", "
        + "renewedDateTime=" + renewedDateTime
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupImpl) {
      GroupImpl that = (GroupImpl) o;
      // id needs no null check because the builder refuses a null id. removed compares as a
      // primitive, and each nullable string matches when both sides are null or equal.
      return this.id.equals(that.id())
          && this.removed == that.removed()
          && (this.sid == null ? that.sid() == null : this.sid.equals(that.sid()))
          && (this.onPremSid == null ? that.onPremSid() == null : this.onPremSid.equals(that.onPremSid()))
          && (this.createdDateTime == null ? that.createdDateTime() == null : this.createdDateTime.equals(that.createdDateTime()))
          && (this.renewedDateTime == null ? that.renewedDateTime() == null : this.renewedDateTime.equals(that.renewedDateTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the group-member value: multiply by 1000003, then XOR in each field's
    // hash in declaration order, with a null string adding 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag always
    // affects the result.
    h$ ^= removed ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (sid == null) ? 0 : sid.hashCode();
    h$ *= 1000003;
    h$ ^= (onPremSid == null) ? 0 : onPremSid.hashCode();
    h$ *= 1000003;
    h$ ^= (createdDateTime == null) ? 0 : createdDateTime.hashCode();
    h$ *= 1000003;
    h$ ^= (renewedDateTime == null) ? 0 : renewedDateTime.hashCode();
    return h$;
  }

  static final class Builder extends GroupImpl.Builder {
    private String id;
    /**
     * Boxed so that an unset flag (null) can be told apart from false; build reports an unset flag
     * as missing.
     */
    private Boolean removed;
    private String sid;
    private String onPremSid;
    private String createdDateTime;
    private String renewedDateTime;
    @Override
    public GroupImpl.Builder id(String id) {
      // Null is refused here; build separately catches an id that was never set.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public GroupImpl.Builder removed(boolean removed) {
      this.removed = removed;
      return this;
    }
    @Override
    public GroupImpl.Builder sid(String sid) {
      this.sid = sid;
      return this;
    }
    @Override
    public GroupImpl.Builder onPremSid(String onPremSid) {
      this.onPremSid = onPremSid;
      return this;
    }
    @Override
    public GroupImpl.Builder createdDateTime(String createdDateTime) {
      this.createdDateTime = createdDateTime;
      return this;
    }
    @Override
    public GroupImpl.Builder renewedDateTime(String renewedDateTime) {
      this.renewedDateTime = renewedDateTime;
      return this;
    }
    @Override
    public GroupImpl build() {
      // Gathers every missing required name before throwing, so a builder with neither set fails
      // with "Missing required properties: id removed".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.removed == null) {
        missing += " removed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupImpl(
          this.id,
          this.removed,
          this.sid,
          this.onPremSid,
          this.createdDateTime,
          this.renewedDateTime);
    }
  }

}
