/*
 * Abstract base for listed S3 objects: shared public fields, plus each subclass's own toString and
 * conversion into its matching input type.
 */
package com.ixsadex.connector.plugins.s3.response;

import com.ixsadex.connector.plugins.s3.input.ObjectInput;

import java.util.Map;

public abstract class ObjectItem<T extends ObjectInput> {

  public String bucketName;
  public String objectKey;
  /**
   * Primitive, so it defaults to 0 and cannot hold null.
   */
  public long lastModified;
  public Boolean enableStrayContentDeletion;
  public String contentType;
  public Map<String, Object> additionalMetadata;

  /**
   * Package-private constructor, `create` methods should be used instead.
   */
  ObjectItem() {
  }

  @Override
  public abstract String toString();

  public abstract T toInput(String parentId);
}
