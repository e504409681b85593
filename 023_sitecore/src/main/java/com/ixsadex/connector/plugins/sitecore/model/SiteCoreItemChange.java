/*
 * Immutable value holding one change row. The constructor stores the values as given, without null
 * checks, and the getters return them unchanged.
 */
package com.ixsadex.connector.plugins.sitecore.model;

import java.time.OffsetDateTime;

/**
 * One row of the incremental query: an item, where it is, and what happened to it when.
 */
public class SiteCoreItemChange {

  private final String itemId;
  private final String itemPath;
  private final String name;
  private final SiteCoreChangeAction action;
  /**
   * Keeps the offset the time was read with, next to the instant itself.
   */
  private final OffsetDateTime date;

  public SiteCoreItemChange(String itemId, String itemPath, String name, SiteCoreChangeAction action, OffsetDateTime date) {
    this.itemId = itemId;
    this.itemPath = itemPath;
    this.name = name;
    this.action = action;
    this.date = date;
  }

  public String getItemId() {
    return itemId;
  }

  public String getItemPath() {
    return itemPath;
  }

  public String getName() {
    return name;
  }

  public SiteCoreChangeAction getAction() {
    return action;
  }

  public OffsetDateTime getDate() {
    return date;
  }

  @Override
  public String toString() {
    // A null field prints as "null", as String.format does for null arguments.
    return String.format("SiteCoreItemChange[%s %s (%s, %s) at %s]", action, itemId, name, itemPath, date);
  }
}
