/*
 * Maps a Graph Group to an immutable MsGroup. The group is marked removed when its raw JSON
 * carries an "@removed" key, and its creation and renewal times are stored as ISO-8601 instant
 * strings. The concrete class and its builder are AutoValue_GroupImpl.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import com.google.auto.value.AutoValue;
import com.ixsadex.fusion.connector.msgraph.model.MsGroup;
import com.microsoft.graph.models.extensions.Group;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Optional;

@AutoValue
abstract class GroupImpl
    implements MsGroup
{
  public static MsGroup create(Group group) {
    return GroupImpl.builder()
        .id(group.id)
        .removed(group.getRawObject().has("@removed"))
        .sid(group.securityIdentifier)
        .onPremSid(group.onPremisesSecurityIdentifier)
        .createdDateTime(toIsoInstant(group.createdDateTime))
        .renewedDateTime(toIsoInstant(group.renewedDateTime))
        .build();
  }

  /**
   * A null calendar gives null; otherwise the instant is formatted in UTC with a trailing Z,
   * whatever the calendar's own time zone.
   */
  private static String toIsoInstant(Calendar calendar) {
    return Optional.ofNullable(calendar)
        .map(Calendar::toInstant)
        .map(DateTimeFormatter.ISO_INSTANT::format)
        .orElse(null);
  }

  public static Builder builder() {
    return new AutoValue_GroupImpl.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder id(String id);
    public abstract Builder removed(boolean removed);
    public abstract Builder sid(String sid);
    public abstract Builder onPremSid(String onPremSid);
    public abstract Builder createdDateTime(String createdDateTime);
    public abstract Builder renewedDateTime(String renewedDateTime);

    public abstract GroupImpl build();
  }
}
