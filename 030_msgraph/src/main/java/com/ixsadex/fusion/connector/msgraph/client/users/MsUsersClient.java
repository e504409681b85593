/*
 * Reads user changes page by page, starting from a fresh delta query, a saved delta link, or the
 * next page of a running query.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import com.ixsadex.fusion.connector.msgraph.model.MsDeltaResultsPage;
import com.ixsadex.fusion.connector.msgraph.model.MsUser;

public interface MsUsersClient {

  MsDeltaResultsPage<MsUser> getUsersDelta();

  MsDeltaResultsPage<MsUser> getUsersDeltaFromDeltaLink(String deltaLink);

  MsDeltaResultsPage<MsUser> getUsersDeltaFromNextPageLink(String nextPageLink);
}
