/*
 * Three ways into group delta paging: start a new query, resume from a delta link or continue from
 * a next-page link. Each returns one page of MsGroup results.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import com.ixsadex.fusion.connector.msgraph.model.MsDeltaResultsPage;
import com.ixsadex.fusion.connector.msgraph.model.MsGroup;

public interface MsGroupsClient {
  MsDeltaResultsPage<MsGroup> getGroupsDelta();

  MsDeltaResultsPage<MsGroup> getGroupsDeltaFromDeltaLink(String deltaLink);

  MsDeltaResultsPage<MsGroup> getGroupsDeltaFromNextPageLink(String nextPageLink);
}
