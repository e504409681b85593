/*
 * Input for a whole bucket: its id is the bucket name, and its parent is "-", the same parent
 * StorageInput reports.
 */
package com.ixsadex.connector.plugins.gcs.inputs;

public class BucketInput implements GCSInput
{
  private final String name;

  public BucketInput(String name)
  {
    this.name = name;
  }

  @Override
  public String parentId()
  {
    return "-";
  }

  @Override
  public String inputId()
  {
    return name;
  }

  public String bucketName()
  {
    return name;
  }
}
