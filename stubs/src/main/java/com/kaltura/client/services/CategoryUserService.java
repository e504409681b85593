// Stand-in for the Kaltura Java client library (not served here): the categoryuser service's list action.
package com.kaltura.client.services;

import com.kaltura.client.types.CategoryUser;
import com.kaltura.client.types.CategoryUserFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class CategoryUserService {

  public static class ListCategoryUserBuilder extends ListResponseRequestBuilder<CategoryUser, CategoryUserFilter, ListCategoryUserBuilder> {
    public ListCategoryUserBuilder(CategoryUserFilter filter) {
      super(CategoryUser.class, "categoryuser", filter);
    }
  }

  public static ListCategoryUserBuilder list(CategoryUserFilter filter) {
    return new ListCategoryUserBuilder(filter);
  }
}
