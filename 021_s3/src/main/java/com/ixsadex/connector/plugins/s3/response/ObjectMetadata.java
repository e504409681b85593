/*
 * Wraps a head-object response so MetadataHelper.buildMetadata can read its response metadata.
 */
package com.ixsadex.connector.plugins.s3.response;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

public class ObjectMetadata {

  public HeadObjectResponse response;

  public ObjectMetadata(HeadObjectResponse response) {
    this.response = response;
  }
}
