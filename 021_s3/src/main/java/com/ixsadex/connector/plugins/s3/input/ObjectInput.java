/*
 * Shared contract of file and folder inputs: object coordinates, last-modified time, the
 * stray-deletion flag, and a builder interface both AutoValue builders implement.
 */
package com.ixsadex.connector.plugins.s3.input;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public interface ObjectInput extends S3Input {

  public String bucketName();
  public String objectKey();
  public Long lastModified();
  public Boolean enableStrayContentDeletion();

  TypedCandidate toCandidate();

  interface ObjectInputBuilder<T> {

    T inputId(String inputId);

    T parentId(String parentId);

    T bucketName(String bucketName);

    T objectKey(String objectKey);

    T lastModified(Long lastModified);

    T enableStrayContentDeletion(Boolean enableStrayContentDeletion);

    /**
     * Builder getter that lets build() copy the object key into the input id.
     */
    public String objectKey();
  }
}
