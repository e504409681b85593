/*
 * Marks a record that could not be found; it carries no data, so both accessors throw
 * IllegalAccessError.
 */
package com.ixsadex.connector.plugins.kaltura.data.entity;

import java.util.Map;

public class DataNotFound implements Data {
  @Override
  public Map<String, Object> getFields() {
    throw new IllegalAccessError();
  }

  @Override
  public String[] getAcls() {
    throw new IllegalAccessError();
  }

}
