// Stand-in for the Kaltura Java client library (not served here): the page a list call asks for.
package com.kaltura.client.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterPager {

  private int pageSize = 30;
  private int pageIndex = 1;

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  /** The pager as a call parameter, as it is now. */
  public Map<String, Object> toParams() {
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("objectType", "KalturaFilterPager");
    params.put("pageSize", pageSize);
    params.put("pageIndex", pageIndex);
    return params;
  }
}
