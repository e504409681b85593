// Stand-in for the Kaltura Java client library (not served here): a media entry.
package com.kaltura.client.types;

import lombok.Getter;

/** The media entry fields the API answers with (times in epoch seconds; user lists comma separated). */
@Getter
public class MediaEntry {
  private String id;
  private String name;
  private String description;
  private Integer partnerId;
  private String userId;
  private String creatorId;
  private String tags;
  private String categories;
  private String categoriesIds;
  private String status;
  private Integer type;
  private Integer mediaType;
  private Long createdAt;
  private Long updatedAt;
  private Integer duration;
  private Integer plays;
  private Integer views;
  private String referenceId;
  private String thumbnailUrl;
  private String downloadUrl;
  private String entitledUsersEdit;
  private String entitledUsersPublish;
  private String entitledUsersView;
}
