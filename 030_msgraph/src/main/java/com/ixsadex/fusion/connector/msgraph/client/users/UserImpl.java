/*
 * Abstract user value built from Graph SDK users. create copies the id and principal name and
 * derives the removal flag. builder hands out the concrete builder, whose build() requires id and
 * removed.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import com.google.auto.value.AutoValue;
import com.ixsadex.fusion.connector.msgraph.model.MsUser;
import com.microsoft.graph.models.extensions.User;

@AutoValue
abstract class UserImpl implements MsUser {

  public static MsUser create(User user) {
    return UserImpl.builder()
        .id(user.id)
        .removed(user.getRawObject().has("@removed"))
        .userPrincipalName(user.userPrincipalName)
        .build();
  }

  public static Builder builder() {
    return new AutoValue_UserImpl.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder id(String id);

    public abstract Builder removed(boolean removed);

    public abstract Builder userPrincipalName(String userPrincipalName);

    public abstract UserImpl build();
  }
}
