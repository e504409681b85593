/*
 * Wraps one page of a Graph users delta query. The static factories pick a request builder from
 * the delegate, and fromRequest executes the request synchronously, so creating an instance makes
 * the network call. The accessors then read only from the held page, returning the entries as user
 * values and the continuation links as optionals.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import com.google.common.base.Preconditions;
import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsDeltaResultsPage;
import com.ixsadex.fusion.connector.msgraph.model.MsUser;
import com.microsoft.graph.http.IRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionRequest;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class UsersDeltaPage implements MsDeltaResultsPage<MsUser> {

  private final IUserDeltaCollectionPage page;

  public static UsersDeltaPage newPage(MsGraphDelegate delegate) {
    return fromRequest(delegate.getUsersDeltaBuilder().buildRequest());
  }

  public static UsersDeltaPage fromDeltaLink(MsGraphDelegate delegate, String deltaLink) {
    // A null link fails here with a NullPointerException, before any builder or request is made.
    Preconditions.checkNotNull(deltaLink);

    return fromRequest(delegate.getUsersDeltaBuilderFromDeltaLink(deltaLink).buildRequest());
  }

  public static UsersDeltaPage fromNextPageLink(MsGraphDelegate delegate, String nextPageLink) {
    Preconditions.checkNotNull(nextPageLink);

    return fromRequest(delegate.getUsersDeltaBuilderFromNextPageLink(nextPageLink).buildRequest());
  }

  private static UsersDeltaPage fromRequest(IUserDeltaCollectionRequest request) {
    // Runs the request through its own get() rather than the delegate's getUsersDelta, so no
    // retryer wraps this call.
    IUserDeltaCollectionPage page = request.get();
    return new UsersDeltaPage(page);
  }

  private UsersDeltaPage(IUserDeltaCollectionPage page) {
    Preconditions.checkNotNull(page);

    this.page = page;
  }

  @Override
  public List<MsUser> getData() {
    // Maps the entries anew on every call and returns a new list each time.
    return page.getCurrentPage().stream()
        .map(UserImpl::create)
        .collect(Collectors.toList());
  }

  @Override
  public Optional<String> getDeltaLink() {
    // Empty when the page carries no delta link.
    return Optional.ofNullable(page.deltaLink());
  }

  @Override
  public Optional<String> getNextPageUrl() {
    // The next-page request builder is reduced to its URL, which can later be passed back through
    // fromNextPageLink.
    return Optional.ofNullable(page.getNextPage()).map(IRequestBuilder::getRequestUrl);
  }
}
