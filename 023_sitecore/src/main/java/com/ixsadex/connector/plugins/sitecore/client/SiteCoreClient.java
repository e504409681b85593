/*
 * Declares what the connector can do against Sitecore: log in to set up authentication, check
 * database credentials, and look up items by path or id or list a node's children. It can also
 * scan item changes since an instant through a callback and fetch raw media as a stream.
 */
package com.ixsadex.connector.plugins.sitecore.client;

import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemChange;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemList;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.function.Consumer;

public interface SiteCoreClient {
  void login() throws Exception;
  void testDatabaseCredentials() throws Exception;
  SiteCoreItem getItemByPath(String itemPath, Map<String, String> parameters) throws Exception;
  SiteCoreItem getItemById(String itemId, Map<String, String> parameters) throws Exception;
  SiteCoreItemList getItemChildren(String itemId, Map<String, String> parameters) throws Exception;
  void processChangesSince(
    String itemPath,
    OffsetDateTime since,
    Consumer<SiteCoreItemChange> changeConsumer
  ) throws Exception;
  InputStream getMediaItemData(String mediaItemURL);
}
