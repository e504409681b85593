// Stand-in for the Kaltura Java client library (not served here): the user service's list action.
package com.kaltura.client.services;

import com.kaltura.client.types.User;
import com.kaltura.client.types.UserFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class UserService {

  public static class ListUserBuilder extends ListResponseRequestBuilder<User, UserFilter, ListUserBuilder> {
    public ListUserBuilder(UserFilter filter) {
      super(User.class, "user", filter);
    }
  }

  public static ListUserBuilder list(UserFilter filter) {
    return new ListUserBuilder(filter);
  }
}
