package com.ixsadex.connector.plugins.box.input;

import java.util.Objects;

/**
 * The user a call is made for: connections are pooled per user, so two inputs of the same user
 * (id and principal) are equal whatever else they carry.
 */
public abstract class UserConnectionInput {

  public abstract String userId();

  public abstract String userPrincipal();

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserConnectionInput)) {
      return false;
    }
    final UserConnectionInput that = (UserConnectionInput) o;
    return Objects.equals(userId(), that.userId()) && Objects.equals(userPrincipal(), that.userPrincipal());
  }

  @Override
  public int hashCode() {
    return Objects.hash(userId(), userPrincipal());
  }
}
