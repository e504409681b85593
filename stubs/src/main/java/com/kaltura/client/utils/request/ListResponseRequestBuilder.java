// Stand-in for the Kaltura Java client library (not served here): builds a list call (a filter, and a pager).
package com.kaltura.client.utils.request;

import com.kaltura.client.types.ListResponse;

/** A {@code <service>.list} call with its filter; R is the listed type, T the filter's, B the builder's own. */
public class ListResponseRequestBuilder<R, T, B> extends BaseRequestBuilder<ListResponse<R>, B> {

  protected ListResponseRequestBuilder(Class<R> type, String service, T filter) {
    super(PARAMS.getTypeFactory().constructParametricType(ListResponse.class, type), service, "list");
    param("filter", filter);
  }
}
