// Stand-in for the Kaltura Java client library (not served here): the userrole service's list action.
package com.kaltura.client.services;

import com.kaltura.client.types.UserRole;
import com.kaltura.client.types.UserRoleFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class UserRoleService {

  public static class ListUserRoleBuilder extends ListResponseRequestBuilder<UserRole, UserRoleFilter, ListUserRoleBuilder> {
    public ListUserRoleBuilder(UserRoleFilter filter) {
      super(UserRole.class, "userrole", filter);
    }
  }

  public static ListUserRoleBuilder list(UserRoleFilter filter) {
    return new ListUserRoleBuilder(filter);
  }
}
