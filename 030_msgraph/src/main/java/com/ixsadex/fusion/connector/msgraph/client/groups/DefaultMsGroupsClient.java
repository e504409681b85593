/*
 * Serves group delta pages by passing the shared delegate to GroupsDeltaPage, which can start a
 * fresh delta query, resume one from a stored delta link or fetch the next page of a query in
 * progress. Each call sends its request at once, because GroupsDeltaPage fetches the page when it
 * is created. The constructor is package-private, so instances come from MsGroupsClientFactory.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;

public class DefaultMsGroupsClient
    implements MsGroupsClient
{
  private final MsGraphDelegate delegate;

  DefaultMsGroupsClient(MsGraphDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public GroupsDeltaPage getGroupsDelta() {
    return GroupsDeltaPage.newPage(delegate);
  }

  @Override
  public GroupsDeltaPage getGroupsDeltaFromDeltaLink(String deltaLink) {
    return GroupsDeltaPage.fromDeltaLink(delegate, deltaLink);
  }

  @Override
  public GroupsDeltaPage getGroupsDeltaFromNextPageLink(String nextPageLink) {
    return GroupsDeltaPage.fromNextPageLink(delegate, nextPageLink);
  }
}
