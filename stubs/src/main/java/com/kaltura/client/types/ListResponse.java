// Stand-in for the Kaltura Java client library (not served here): the answer of a list call.
package com.kaltura.client.types;

import java.util.ArrayList;
import java.util.List;

/** One page of a list: the objects on it, and how many match the filter in all. */
public class ListResponse<T> {

  private int totalCount;
  private List<T> objects = new ArrayList<>();

  public int getTotalCount() {
    return totalCount;
  }

  public List<T> getObjects() {
    return objects;
  }
}
