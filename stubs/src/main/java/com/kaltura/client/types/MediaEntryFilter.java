// Stand-in for the Kaltura Java client library (not served here): the filter of media.list (orderBy: +createdAt or -createdAt).
package com.kaltura.client.types;

public class MediaEntryFilter {
  private String idNotIn;
  private String nameLike;
  private String orderBy;
  private Long createdAtGreaterThanOrEqual;

  public void setIdNotIn(String idNotIn) {
    this.idNotIn = idNotIn;
  }

  public void setNameLike(String nameLike) {
    this.nameLike = nameLike;
  }

  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }

  public void setCreatedAtGreaterThanOrEqual(Long createdAtGreaterThanOrEqual) {
    this.createdAtGreaterThanOrEqual = createdAtGreaterThanOrEqual;
  }
}
