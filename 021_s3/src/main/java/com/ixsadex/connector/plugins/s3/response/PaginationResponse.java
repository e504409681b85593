/*
 * One page of a bucket listing: the objects found and the token for the next page, built only
 * through create.
 */
package com.ixsadex.connector.plugins.s3.response;

import java.util.List;

public class PaginationResponse {

  public String nextContinuationToken;

  public List<ObjectItem> objects;

  /**
   * Package-private constructor, `create` methods should be used instead.
   */
  PaginationResponse() {
  }

  public static PaginationResponse create(String continuationToken, List<ObjectItem> objects) {
    PaginationResponse response = new PaginationResponse();
    response.nextContinuationToken = continuationToken;
    response.objects = objects;
    return response;
  }

  /**
   * Any non-null token counts as a next page; null ends the listing.
   */
  public boolean hasNextToken() {
    return nextContinuationToken != null;
  }

  @Override
  public String toString() {
    return "PaginatedResponse{" +
        "nextContinuationToken='" + nextContinuationToken + '\'' +
        ", objects=" + objects +
        '}';
  }
}
