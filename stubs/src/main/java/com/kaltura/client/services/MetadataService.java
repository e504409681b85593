// Stand-in for the Kaltura Java client library (not served here): the metadata service (metadata_metadata)'s list action.
package com.kaltura.client.services;

import com.kaltura.client.types.Metadata;
import com.kaltura.client.types.MetadataFilter;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;

public class MetadataService {

  public static class ListMetadataBuilder extends ListResponseRequestBuilder<Metadata, MetadataFilter, ListMetadataBuilder> {
    public ListMetadataBuilder(MetadataFilter filter) {
      super(Metadata.class, "metadata_metadata", filter);
    }
  }

  public static ListMetadataBuilder list(MetadataFilter filter) {
    return new ListMetadataBuilder(filter);
  }
}
