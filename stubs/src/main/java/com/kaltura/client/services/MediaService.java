// Stand-in for the Kaltura Java client library (not served here): the media service's list and get actions.
package com.kaltura.client.services;

import com.kaltura.client.types.MediaEntry;
import com.kaltura.client.types.MediaEntryFilter;
import com.kaltura.client.utils.request.BaseRequestBuilder;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

/**
 * Only list and get exist here, and list takes no pager, unlike the Kaltura client's MediaService.
 */
public class MediaService {

  public static class ListMediaBuilder extends ListResponseRequestBuilder<MediaEntry, MediaEntryFilter, ListMediaBuilder> {
    public ListMediaBuilder(MediaEntryFilter filter) {
      super(MediaEntry.class, "media", filter);
    }
  }

  public static class GetMediaBuilder extends BaseRequestBuilder<MediaEntry, GetMediaBuilder> {
    public GetMediaBuilder(String entryId) {
      super(type(MediaEntry.class), "media", "get");
      param("entryId", entryId);
    }
  }

  public static ListMediaBuilder list(MediaEntryFilter filter) {
    return new ListMediaBuilder(filter);
  }

  public static GetMediaBuilder get(String entryId) {
    return new GetMediaBuilder(entryId);
  }
}
