// Stand-in for the Kaltura Java client library (not served here): a custom metadata record of an object.
package com.kaltura.client.types;

import lombok.Getter;

@Getter
public class Metadata {
  private Integer id;
  private String objectId;
  private String xml;
}
