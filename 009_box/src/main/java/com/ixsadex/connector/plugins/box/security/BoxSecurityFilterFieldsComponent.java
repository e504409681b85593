/*
 * Reports the one field name used for security filtering, as a one-element list.
 */
package com.ixsadex.connector.plugins.box.security;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterFieldsComponent;

import java.util.List;

public class BoxSecurityFilterFieldsComponent implements SecurityFilterFieldsComponent {
  static final String FIELD_COMPONENT = "_principal_s";

  @Override
  public List<String> getSecurityFilterFields() {
    // Builds a new mutable list on each call, so callers can change it without affecting others.
    return Lists.newArrayList(FIELD_COMPONENT);
  }
}
