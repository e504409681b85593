/*
 * Wraps one fetched page of a Graph group delta query. Each static factory builds the request from
 * the delegate, whether from a new query, a saved delta link or a next-page link. fromRequest then
 * fetches the page at once, so creating a page performs the network call. Callers read the mapped
 * groups and then either follow the next-page URL or keep the delta link for a later incremental
 * query.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import com.google.common.base.Preconditions;
import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsDeltaResultsPage;
import com.ixsadex.fusion.connector.msgraph.model.MsGroup;
import com.microsoft.graph.http.IRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionRequest;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class GroupsDeltaPage
    implements MsDeltaResultsPage<MsGroup>
{
  private final IGroupDeltaCollectionPage page;

  public static GroupsDeltaPage newPage(MsGraphDelegate delegate) {
    return fromRequest(delegate.getGroupsDeltaBuilder().buildRequest());
  }

  public static GroupsDeltaPage fromDeltaLink(MsGraphDelegate delegate, String deltaLink) {
    Preconditions.checkNotNull(deltaLink);
    return fromRequest(delegate.getGroupsDeltaBuilderFromDeltaLink(deltaLink).buildRequest());
  }

  public static GroupsDeltaPage fromNextPageLink(MsGraphDelegate delegate, String nextPageLink) {
    Preconditions.checkNotNull(nextPageLink);
    return fromRequest(delegate.getGroupsDeltaBuilderFromNextPageLink(nextPageLink).buildRequest());
  }

  private static GroupsDeltaPage fromRequest(IGroupDeltaCollectionRequest request) {
    // The request runs synchronously here; a failure propagates out of the factory and no page
    // object is created.
    IGroupDeltaCollectionPage page = request.get();
    return new GroupsDeltaPage(page);
  }

  private GroupsDeltaPage(IGroupDeltaCollectionPage page) {
    Preconditions.checkNotNull(page);
    this.page = page;
  }

  @Override
  public List<MsGroup> getData() {
    // Maps the groups again on every call, so each call returns a fresh list of new MsGroup
    // values.
    return page.getCurrentPage().stream()
        .map(GroupImpl::create)
        .collect(Collectors.toList());
  }

  @Override
  public Optional<String> getDeltaLink()
  {
    // Empty when the page carries no delta link.
    return Optional.ofNullable(page.deltaLink());
  }

  @Override
  public Optional<String> getNextPageUrl()
  {
    // Turns the next-page builder back into its URL so that it can be stored and later passed to
    // fromNextPageLink; the result is empty when there is no next page.
    return Optional.ofNullable(page.getNextPage()).map(IRequestBuilder::getRequestUrl);
  }
}
