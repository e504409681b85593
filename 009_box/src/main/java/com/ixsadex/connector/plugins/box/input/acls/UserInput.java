/*
 * User access-control input. Its builder needs userId, principal, name, role and status from
 * callers, then fills inputId from userId and sets collaborator to "user".
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

@AutoValue
public abstract class UserInput extends AccessControlInput {

  public abstract String userId();

  public abstract String principal();

  public abstract String name();

  public abstract User.Role role();

  public abstract User.Status status();

  public abstract String collaborator();

  @Override
  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_UserInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {

    public abstract Builder userId(String s);

    public abstract Builder principal(String s);

    public abstract Builder name(String s);

    public abstract Builder role(User.Role r);

    public abstract Builder status(User.Status s);

    /**
     * Package-private, like collaborator, because build() fills both values; callers outside this
     * package cannot set them.
     */
    abstract Builder inputId(String s);

    abstract Builder collaborator(String s);

    abstract String userId();

    abstract UserInput autoBuild();

    public UserInput build() {
      // userId() throws IllegalStateException when userId is unset, so build fails before
      // autoBuild checks the rest.
      inputId(userId());
      collaborator("user");
      return autoBuild();
    }
  }

}
