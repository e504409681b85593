// Stand-in for the Kaltura Java client library (not served here): the category service's list action.
package com.kaltura.client.services;

import com.kaltura.client.types.Category;
import com.kaltura.client.types.CategoryFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class CategoryService {

  public static class ListCategoryBuilder extends ListResponseRequestBuilder<Category, CategoryFilter, ListCategoryBuilder> {
    public ListCategoryBuilder(CategoryFilter filter) {
      super(Category.class, "category", filter);
    }
  }

  public static ListCategoryBuilder list(CategoryFilter filter) {
    return new ListCategoryBuilder(filter);
  }
}
