/*
 * Turns a Graph directory object into an immutable MsGroupMember. The id comes from the object's
 * field, while the display name and user principal name are read from its raw JSON rather than
 * from typed fields. The concrete class and builder behind it are AutoValue_GroupMemberImpl.
 */
package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import com.google.auto.value.AutoValue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.fusion.connector.msgraph.model.MsGroupMember;
import com.microsoft.graph.models.extensions.DirectoryObject;

import java.util.Optional;

@AutoValue
public abstract class GroupMemberImpl
    implements MsGroupMember
{
  public static MsGroupMember create(DirectoryObject msObject) {
    // A null msObject.id fails here with NullPointerException from the builder's id setter.
    return builder()
        .id(msObject.id)
        .displayName(toStringField(msObject.getRawObject(), "displayName"))
        .userPrincipalName(toStringField(msObject.getRawObject(), "userPrincipalName"))
        .build();
  }

  /**
   * Returns null when the JSON object is null, when the field is absent or when the field is JSON
   * null. Otherwise it returns the element's string form, so {"displayName": "Sales"} gives
   * "Sales".
   */
  private static String toStringField(JsonObject jsonObject, String fieldName) {
    return (String) Optional.ofNullable(jsonObject)
        .map(jsonObj -> jsonObj.get(fieldName))
        .filter(jsonElement -> !jsonElement.isJsonNull())
        .map(JsonElement::getAsString)
        .orElse(null);
  }

  public static Builder builder() {
    return new AutoValue_GroupMemberImpl.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder id(String id);
    public abstract Builder displayName(String displayName);
    public abstract Builder userPrincipalName(String userPrincipalName);

    public abstract GroupMemberImpl build();
  }
}
