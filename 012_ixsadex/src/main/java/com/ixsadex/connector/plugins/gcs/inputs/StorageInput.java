/*
 * Input for the storage root, with the fixed id "storage" and the parent id "-".
 */
package com.ixsadex.connector.plugins.gcs.inputs;

public class StorageInput implements GCSInput
{

  @Override
  public String inputId()
  {
    return "storage";
  }

  @Override
  public String parentId()
  {
    return "-";
  }
}
