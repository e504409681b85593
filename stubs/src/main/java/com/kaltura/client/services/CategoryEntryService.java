// Stand-in for the Kaltura Java client library (not served here): the categoryentry service's list action.
package com.kaltura.client.services;

import com.kaltura.client.types.CategoryEntry;
import com.kaltura.client.types.CategoryEntryFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class CategoryEntryService {

  public static class ListCategoryEntryBuilder extends ListResponseRequestBuilder<CategoryEntry, CategoryEntryFilter, ListCategoryEntryBuilder> {
    public ListCategoryEntryBuilder(CategoryEntryFilter filter) {
      super(CategoryEntry.class, "categoryentry", filter);
    }
  }

  public static ListCategoryEntryBuilder list(CategoryEntryFilter filter) {
    return new ListCategoryEntryBuilder(filter);
  }
}
