package com.ixsadex.connector.plugins.sitecore.util;

/**
 * Representation of fetched by fetcher item type
 */
public enum Type {
  /**
   * getType matches these names exactly against the metadata type value. Renaming a constant
   * changes which strings are recognised.
   */
  INITIAL_ITEM,
  ITEM,
  MEDIA_ITEM,
  UNKNOWN
}
