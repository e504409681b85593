/*
 * Gives access to Graph users, groups and memberships. The constructor takes a retryer, fetches an
 * OAuth token once, and builds the Graph client with an authentication callback that adds that
 * token to every request. Builder methods only shape requests. Fetch methods run
 * builder.buildRequest().get() through the retryer, so a caller gets a builder here and passes it
 * back to the matching fetch method. getUser also turns a Graph 404 into an empty result.
 */
package com.ixsadex.fusion.connector.msgraph.delegate;

import com.google.common.base.Throwables;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthModel;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GroupDeltaCollectionRequestBuilder;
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
import com.microsoft.graph.requests.extensions.UserDeltaCollectionRequestBuilder;

import java.util.Optional;

import javax.inject.Provider;

public class DefaultMsGraphDelegate implements MsGraphDelegate {

  protected final String tenantIdentifier;
  protected final String clientId;
  protected final String clientSecret;
  protected final OAuthTokenClient oAuthClient;
  /**
   * Taken from the provider once, at construction, and shared by every fetch.
   */
  protected final Retryer retryer;
  protected final IGraphServiceClient graphClient;
  /**
   * Token model captured at construction; the authentication callback reads it for every request.
   */
  protected final OAuthModel authModel;


  public DefaultMsGraphDelegate(String tenantIdentifier,
                                String clientId,
                                String clientSecret,
                                OAuthTokenClient oAuthClient,
                                MsGraphClientFactory msGraphClientFactory,
                                OAuthProvider oAuthProvider) {

    // Defaults to SimpleRetryer.DEFAULT, which runs each call once and only converts checked
    // exceptions.
    this(tenantIdentifier, clientId, clientSecret, oAuthClient, msGraphClientFactory, () -> SimpleRetryer.DEFAULT, oAuthProvider);
  }

  public DefaultMsGraphDelegate(String tenantIdentifier,
      String clientId,
      String clientSecret,
      OAuthTokenClient oAuthClient,
      MsGraphClientFactory msGraphClientFactory,
                                Provider<Retryer> retryerProvider,
                                OAuthProvider oAuthProvider) {

    this.tenantIdentifier = tenantIdentifier;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.oAuthClient = oAuthClient;
    this.retryer = retryerProvider.get();
    // The provider is asked once. If its response is not correct, an empty OAuthModel is used so
    // construction still succeeds, and headers then carry whatever that empty model's getters
    // return.
    final OAuthResponse response = oAuthProvider.get();
    if (response.isCorrect()) {
      this.authModel = response.getOAuthModel();
    } else {
      authModel = new OAuthModel();
    }
    // Runs for each outgoing request, setting the header to "<tokenType> <accessToken>" from
    // authModel as it stands at that moment.
    final IAuthenticationProvider authenticationProvider = request -> {
      final String authHeader = String.format("%s %s", authModel.getTokenType(), authModel.getAccessToken());
      request.addHeader(MsGraphConstants.AUTHORIZATION, authHeader);

    };
    this.graphClient = msGraphClientFactory.build(authenticationProvider);
  }


  @Override
  public void stop() {
    // Shutdown goes only to the token client.
    this.oAuthClient.stop();
  }

  @Override
  public IUserCollectionRequestBuilder getUsersBuilder() {
    return graphClient.users();
  }

  @Override
  public IUserDeltaCollectionRequestBuilder getUsersDeltaBuilderFromNextPageLink(String pageUrl) {
    // Builds a delta request straight from a full next-page URL and passes no extra request
    // options, so the URL is used as it is.
    return new UserDeltaCollectionRequestBuilder(pageUrl, graphClient, null);
  }

  @Override
  public IUserCollectionPage getUsers(IUserCollectionRequestBuilder builder) {
    // The build-and-get is deferred into a lambda, so the retryer decides how often the whole
    // request is built and executed.
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public IUserDeltaCollectionPage getUsersDelta(IUserDeltaCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String id) {
    return graphClient.groups(id).members();
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesPage getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String id) {
    return graphClient.users(id).memberOf();
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesPage getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public IGroupCollectionRequestBuilder getGroupsBuilder() {
    return graphClient.groups();
  }

  @Override
  public IGroupDeltaCollectionRequestBuilder getGroupsDeltaBuilderFromNextPageLink(String pageUrl) {
    // Same as the user variant: the full page URL is used with no extra options.
    return new GroupDeltaCollectionRequestBuilder(pageUrl, graphClient, null);
  }

  @Override
  public IGroupCollectionPage getGroups(IGroupCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public IGroupDeltaCollectionPage getGroupsDelta(IGroupDeltaCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public Optional<MsGraphUser> getUser(String email) {
    // email is used as the user key in the users(...) path. Graph answers 404 for an email that
    // matches no user, which gives an empty result, as does an empty answer.
    try {
      final User user = retryer.get(() -> graphClient.users(email).buildRequest().get());
      // A null user becomes an empty Optional; otherwise it is mapped through MsGraphUser.create.
      return Optional.ofNullable(user).map(MsGraphUser::create);
    } catch (RuntimeException e) {
      // A retryer may wrap the Graph error, so its causes are looked at too.
      if (Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof GraphServiceException
          && ((GraphServiceException) t).getResponseCode() == 404)) {
        return Optional.empty();
      }
      // Any other error, including a Graph error with a different status, is rethrown unchanged.
      throw e;
    }
  }
}
