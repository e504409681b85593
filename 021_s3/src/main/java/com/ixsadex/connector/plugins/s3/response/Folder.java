/*
 * Mutable response item for one S3 folder. The create factories fill the inherited public fields,
 * and toInput copies the coordinates into a FolderInput under a chosen parent.
 */
package com.ixsadex.connector.plugins.s3.response;

import com.ixsadex.connector.plugins.s3.input.FolderInput;

import java.util.Collections;
import java.util.Map;

public class Folder extends ObjectItem<FolderInput> {

  /**
   * Package-private constructor, `create` methods should be used instead.
   */
  Folder() {
  }

  /**
   * Short form with no content type and an empty metadata map.
   */
  public static Folder create(String bucket, String key, Long lastModified, Boolean enableStrayContentDeletion) {
    return create(bucket, key, lastModified, null, Collections.emptyMap(), enableStrayContentDeletion);
  }

  public static Folder create(String bucketName, String objectKey, Long lastModified, String contentType,
      Map<String, Object> additionalMetadata, Boolean enableStrayContentDeletion) {
    Folder folder = new Folder();
    folder.bucketName = bucketName;
    folder.objectKey = objectKey;
    // lastModified is unboxed into a primitive long field, so a null value throws
    // NullPointerException.
    folder.lastModified = lastModified;
    folder.contentType = contentType;
    folder.additionalMetadata = additionalMetadata;
    folder.enableStrayContentDeletion = enableStrayContentDeletion;
    return folder;
  }

  /**
   * Content type and additional metadata are not carried into the input; FolderInput.build makes
   * the object key the input id.
   */
  @Override
  public FolderInput toInput(String parentId) {
    return FolderInput.builder()
        .parentId(parentId)
        .bucketName(bucketName)
        .objectKey(objectKey)
        .lastModified(lastModified)
        .enableStrayContentDeletion(enableStrayContentDeletion)
        .build();
  }

  /**
   * Unlike File, prints additionalMetadata and has no size.
   */
  @Override
  public String toString() {
    return "Folder{" +
        "bucket='" + bucketName + '\'' +
        ", key='" + objectKey + '\'' +
        ", lastModified=" + lastModified +
        ", enableStrayContentDeletion=" + enableStrayContentDeletion +
        ", contentType='" + contentType + '\'' +
        ", additionalMetadata=" + additionalMetadata +
        '}';
  }
}
