/*
 * Implements the users client by handing the stored delegate to UsersDeltaPage's factories. Each
 * call therefore runs one Graph delta request at once and wraps the resulting page. The three
 * methods differ only in where the query starts: a fresh query, a saved delta link, or a next-page
 * link.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;

class DefaultMsUsersClient implements MsUsersClient {

  private final MsGraphDelegate delegate;

  DefaultMsUsersClient(MsGraphDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public UsersDeltaPage getUsersDelta() {
    return UsersDeltaPage.newPage(delegate);
  }

  @Override
  public UsersDeltaPage getUsersDeltaFromDeltaLink(String deltaLink) {
    return UsersDeltaPage.fromDeltaLink(delegate, deltaLink);
  }

  @Override
  public UsersDeltaPage getUsersDeltaFromNextPageLink(String nextPageLink) {
    return UsersDeltaPage.fromNextPageLink(delegate, nextPageLink);
  }
}
