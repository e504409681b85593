/*
 * Mutable response item for one S3 file. The create factories fill its public fields, and toInput
 * copies the coordinates into a FileInput under a chosen parent.
 */
package com.ixsadex.connector.plugins.s3.response;

import com.ixsadex.connector.plugins.s3.input.FileInput;

import java.util.Collections;
import java.util.Map;

public class File extends ObjectItem<FileInput> {

  public long size;

  /**
   * Package-private constructor, `create` methods should be used instead.
   */
  File() {
  }

  /**
   * Short form with no content type, size 0 and an empty metadata map.
   */
  public static File create(String bucket, String key, Long lastModified, Boolean enableStrayContentDeletion) {
    return create(bucket, key, lastModified, null, 0L, Collections.emptyMap(), enableStrayContentDeletion);
  }

  public static File create(String bucket, String objectKey, Long lastModified, String contentType, Long size,
      Map<String, Object> additionalMetadata, Boolean enableStrayContentDeletion) {
    File file = new File();
    file.bucketName = bucket;
    file.objectKey = objectKey;
    // lastModified is unboxed into a primitive long field, so a null value throws
    // NullPointerException.
    file.lastModified = lastModified;
    file.contentType = contentType;
    // size is unboxed into a long as well, so a null size throws NullPointerException.
    file.size = size;
    file.additionalMetadata = additionalMetadata;
    file.enableStrayContentDeletion = enableStrayContentDeletion;
    return file;
  }

  /**
   * Only bucket, key, last-modified and the deletion flag reach the input. Content type, size and
   * additional metadata are dropped, and FileInput.build makes the object key the input id.
   */
  @Override
  public FileInput toInput(String parentId) {
    return FileInput.builder()
        .parentId(parentId)
        .bucketName(bucketName)
        .objectKey(objectKey)
        .lastModified(lastModified)
        .enableStrayContentDeletion(enableStrayContentDeletion)
        .build();
  }

  @Override
  public String toString() {
    return "File{" +
        "bucket='" + bucketName + '\'' +
        ", key='" + objectKey + '\'' +
        ", size=" + size +
        ", lastModified=" + lastModified +
        ", enableStrayContentDeletion=" + enableStrayContentDeletion +
        ", contentType='" + contentType + '\'' +
        '}';
  }
}
