/*
 * Stands between the connector's clients and the Graph SDK. For each resource it pairs a method
 * that returns a request builder with a method that executes such a builder. Default methods
 * derive delta builders from the plain collection builders, so an implementation supplies only the
 * collection builders, the next-page builders and the fetch methods.
 */
package com.ixsadex.fusion.connector.msgraph.delegate;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionRequestBuilder;

import java.util.Optional;

public interface MsGraphDelegate {

  void stop();

  IUserCollectionRequestBuilder getUsersBuilder();

  IUserCollectionPage getUsers(IUserCollectionRequestBuilder builder);

  default IUserDeltaCollectionRequestBuilder getUsersDeltaBuilder() {
    // Starts a fresh delta query from the users collection, with no saved state.
    return getUsersBuilder().delta();
  }

  default IUserDeltaCollectionRequestBuilder getUsersDeltaBuilderFromDeltaLink(String deltaLink) {
    // Resumes a delta query from a delta link saved by an earlier run.
    return getUsersBuilder().delta(deltaLink);
  }

  /**
   * Not a default method, because a next-page link is a complete URL that cannot be derived from
   * the collection builder.
   */
  IUserDeltaCollectionRequestBuilder getUsersDeltaBuilderFromNextPageLink(String pageUrl);

  IUserDeltaCollectionPage getUsersDelta(IUserDeltaCollectionRequestBuilder builder);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String id);

  IDirectoryObjectCollectionWithReferencesPage getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder);

  IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String id);

  IDirectoryObjectCollectionWithReferencesPage getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder);


  IGroupCollectionRequestBuilder getGroupsBuilder();

  IGroupCollectionPage getGroups(IGroupCollectionRequestBuilder builder);

  default IGroupDeltaCollectionRequestBuilder getGroupsDeltaBuilder() {
    // Group counterpart of the user delta builders: fresh, then resumed from a delta link.
    return getGroupsBuilder().delta();
  }

  default IGroupDeltaCollectionRequestBuilder getGroupsDeltaBuilderFromDeltaLink(String deltaLink) {
    return getGroupsBuilder().delta(deltaLink);
  }

  IGroupDeltaCollectionRequestBuilder getGroupsDeltaBuilderFromNextPageLink(String pageUrl);

  IGroupDeltaCollectionPage getGroupsDelta(IGroupDeltaCollectionRequestBuilder builder);

  /**
   * Looks up one user by email and returns an empty Optional when none is found.
   */
  Optional<MsGraphUser> getUser(String email);
}
