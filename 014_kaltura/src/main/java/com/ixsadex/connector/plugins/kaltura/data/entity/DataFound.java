/*
 * Holds a retrieved record's fields and ACL user ids exactly as passed in; the no-argument
 * constructor leaves the fields null and the ACLs an empty array.
 */
package com.ixsadex.connector.plugins.kaltura.data.entity;

import java.util.Map;

public class DataFound implements Data {

  private Map<String, Object> fields;
  private String[] acls = new String[0];

  public DataFound(Map<String, Object> fields, String[] acls) {
    this.fields = fields;
    this.acls = acls;
  }

  public DataFound() {}

  @Override
  public Map<String, Object> getFields() {
    return fields;
  }

  @Override
  public String[] getAcls() {
    return acls;
  }

}
