package com.ixsadex.connector.plugins.sitecore.model;

/**
 * What happened to an item, as the Action column of the incremental query names it. The names
 * are the column's values exactly; the query returns no other.
 */
public enum SiteCoreChangeAction {
  Created,
  Saved,
  VersionAdded,
  VersionRemoved,
  Moved,
  Deleted
}
