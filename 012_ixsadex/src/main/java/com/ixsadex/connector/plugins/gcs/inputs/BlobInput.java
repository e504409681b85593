/*
 * Describes one storage blob as a GCS input. Its builder derives the input id and file path from
 * the bucket and name when build is called.
 */
package com.ixsadex.connector.plugins.gcs.inputs;

import com.google.auto.value.AutoValue;
import com.google.cloud.storage.BlobInfo;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

@AutoValue
public abstract class BlobInput implements GCSInput
{

  @Override
  public TypedCandidate toCandidate()
  {
    return toCandidate(this);
  }

  public abstract String bucket();

  public abstract String name();

  public abstract String filePath();

  public abstract long generation();

  public abstract long updateTime();

  public abstract long size();

  static BlobInput.Builder builder()
  {
    return new AutoValue_BlobInput.Builder();
  }

  /**
   * Fills parentId and bucket both with the blob's bucket, and also sets name and generation. The
   * caller must still set the public updateTime and size before build, or autoBuild throws.
   */
  public static BlobInput.Builder builder(BlobInfo blobInfo) {
    return builder()
        .parentId(blobInfo.getBucket())
        .bucket(blobInfo.getBucket())
        .name(blobInfo.getName())
        .generation(blobInfo.getGeneration());
  }

  @AutoValue.Builder
  public abstract static class Builder
  {
    abstract Builder parentId(String parentId);

    abstract Builder inputId(String inputId);

    abstract Builder filePath(String filePath);

    abstract Builder bucket(String bucket);

    abstract Builder name(String name);

    abstract Builder generation(long generation);

    public abstract Builder updateTime(long updateTime);

    public abstract Builder size(long size);

    abstract String bucket();

    abstract String name();

    abstract BlobInput autoBuild();

    public BlobInput build()
    {
      // bucket() and name() throw IllegalStateException when unset, so build fails here before
      // autoBuild runs. For bucket "b" and name "d/f.txt", the id is "bucket_b_name_d/f.txt" and
      // the path is "b/d/f.txt".
      inputId(String.format("bucket_%s_name_%s", bucket(), name()));
      filePath(String.format("%s/%s", bucket(), name()));
      return autoBuild();
    }
  }
}
