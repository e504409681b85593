/*
 * Wraps the JSON maps of a list response as SiteCoreItems, keeping the response order.
 */
package com.ixsadex.connector.plugins.sitecore.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The items of a list response, such as an item's children.
 */
public class SiteCoreItemList {

  private final List<SiteCoreItem> itemsList;

  private SiteCoreItemList(List<SiteCoreItem> itemsList) {
    this.itemsList = itemsList;
  }

  public static SiteCoreItemList transform(List<Map<String, Object>> itemsJson) {
    // A null list yields an empty list, never null.
    if (itemsJson == null) {
      return new SiteCoreItemList(Collections.emptyList());
    }
    // List items carry no response headers, so their getSize uses only the Size field and is
    // otherwise -1.
    return new SiteCoreItemList(itemsJson.stream()
        .map(itemJson -> SiteCoreItem.transform(itemJson, Collections.emptyMap()))
        .collect(Collectors.toList()));
  }

  public List<SiteCoreItem> getItemsList() {
    return itemsList;
  }
}
