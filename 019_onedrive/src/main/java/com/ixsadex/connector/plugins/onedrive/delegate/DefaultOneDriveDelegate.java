/*
 * Wraps Microsoft Graph SDK calls for the OneDrive connector behind a retryer inherited from the
 * base Graph delegate. The constructor sets the service root from configuration and installs a
 * retry predicate that refreshes the OAuth token on an unauthorized reply. Builder methods return
 * request builders without sending anything, and each fetching method runs its request inside
 * retryer.get. The two page methods fetch a raw JSON page by URL, copy its continuation link
 * through setupLinks, and turn each entry of its "value" array into a user or drive item.
 */
package com.ixsadex.connector.plugins.onedrive.delegate;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.connector.plugins.onedrive.helper.OneDriveUrlHelper;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItem;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.connector.plugins.onedrive.model.OneDrivePage;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.delegate.DefaultMsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOneDriveDelegate extends DefaultMsGraphDelegate implements OneDriveDelegate {

  private static final Logger logger = LoggerFactory.getLogger(DefaultOneDriveDelegate.class);

  @Inject
  public DefaultOneDriveDelegate(
      final OneDriveConfig oneDriveConfig,
      final OAuthTokenClient oAuthClient,
      final MsGraphClientFactory msGraphClientFactory,
      final Provider<Retryer> retryerProvider,
      final OAuthProvider oAuthProvider
  ) {
    // graphClient, retryer and authModel used below are not declared here and come from the base
    // delegate built by this call.
    super(
        oneDriveConfig.properties().tenantIdentifier(),
        oneDriveConfig.properties().clientId(),
        oneDriveConfig.properties().clientSecret(),
        oAuthClient,
        msGraphClientFactory,
        retryerProvider,
        oAuthProvider
    );
    // Runs after super so the client the base created exists; by default the root is the v1.0
    // Graph service.
    graphClient.setServiceRoot(oneDriveConfig.properties().graphServiceRoot());

    // The predicate sees each failure thrown inside retryer.get and decides whether it is retried:
    // true after a successful token refresh, for Graph errors other than 404, and for any other
    // throwable; false for a 404 or a failed refresh.
    retryer.withRetryOn(throwable -> {
      if (throwable instanceof GraphServiceException) {
        GraphServiceException graphServiceException = (GraphServiceException) throwable;
        // Token expiry is detected by matching the exception message text, not a status code
        // field.
        if (graphServiceException.getMessage().contains("401 : Unauthorized")) {
          try {
            logger.info("access token expired");
            OAuthResponse response = oAuthProvider.get();
            // An incorrect refresh response stops retrying instead of repeating the call with the
            // stale token.
            if (!response.isCorrect()) {
              return false;
            }
            // The new token type and access token are written into the shared authModel before
            // returning true, so the next attempt runs after the token has been replaced.
            authModel.setTokenType(response.getOAuthModel().getTokenType());
            authModel.setAccessToken(response.getOAuthModel().getAccessToken());
            logger.info("Access token updated");
            return true;
          } catch (Exception e) {
            logger.error("Can not refresh access token", e);
            return false;
          }
        } else {
          return !graphServiceException.getMessage().contains("404 : Not Found");
        }
      }
      return true;
    });
  }

  @Override
  public IDriveCollectionRequestBuilder getUserDrivesBuilder(String userId) {
    // Only builds the request; nothing is sent until getUserDrives executes it.
    return graphClient.users(userId).drives();
  }

  @Override
  public IDriveCollectionPage getUserDrives(IDriveCollectionRequestBuilder builder) {
    // The request is rebuilt inside the lambda, so each retry sends a fresh request from the same
    // builder.
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public InputStream getItemContent(String driveId, String itemId) {
    // Returns the content stream itself; reading and closing it is left to the caller.
    return retryer.get(
        () -> graphClient.drives(driveId).items(itemId).content().buildRequest().get());
  }

  @Override
  public IPermissionCollectionRequestBuilder getPermissionsBuilder(String driveId, String id) {
    return graphClient.drives(driveId).items(id).permissions();
  }

  @Override
  public IPermissionCollectionPage getPermissions(IPermissionCollectionRequestBuilder builder) {
    return retryer.get(() -> builder.buildRequest().get());
  }

  @Override
  public OneDriveUserPage getUsersPage(String pageURL) {
    // Parsing happens inside the retried lambda, so a parse failure reaches the predicate like a
    // network error and, not being a GraphServiceException, is retried.
    return retryer.get(() -> {
      final JsonObject msResponse =
          (JsonObject) graphClient.customRequest(pageURL).buildRequest().get();
      final OneDriveUserPage odPage = new OneDriveUserPage();
      setupLinks(msResponse, odPage);
      final JsonArray msItems = msResponse.getAsJsonArray("value");
      // A page without a value array yields an empty item list while keeping any link set just
      // above.
      if (msItems == null) {
        logger.warn("No items in the response");
        odPage.setItems(new ArrayList<>());
        return odPage;
      }
      final List<MsGraphUser> users = new ArrayList<>();
      for (final JsonElement msItem : msItems) {
        JsonObject jsonObject = msItem.getAsJsonObject();
        // Only the id is kept for each user; other user fields in the JSON are ignored.
        users.add(new MsGraphUser(jsonObject.get("id").getAsString()));
      }
      odPage.setItems(users);
      return odPage;
    });
  }

  @Override
  public OneDriveItemPage getDriveItemsPage(String pageURL) {
    return retryer.get(() -> {
      final JsonObject msResponse =
          (JsonObject) graphClient.customRequest(pageURL).buildRequest().get();
      final OneDriveItemPage odDriveItemPage = new OneDriveItemPage();
      setupLinks(msResponse, odDriveItemPage);
      final JsonArray msItems = msResponse.getAsJsonArray("value");
      if (msItems == null) {
        logger.warn("No items in the response");
        odDriveItemPage.setItems(new ArrayList<>());
        return odDriveItemPage;
      }
      final List<OneDriveItem> items = new ArrayList<>();
      for (final JsonElement msItem : msItems) {
        final JsonObject jsonObject = msItem.getAsJsonObject();
        final OneDriveItem odDriveItem = new OneDriveItem(jsonObject.get("id").getAsString());
        // Every top-level JSON field, id included, is handed to MsGraphUtils.processElement to
        // fill the item.
        jsonObject.entrySet().forEach(
            entry -> MsGraphUtils.processElement(odDriveItem, entry.getKey(), entry.getValue())
        );
        // Folders carry a folder facet and anything without it is labelled a file, e.g.
        // {"id":"A1","folder":{}} gives item_type folder while {"id":"B2","file":{}} gives file.
        final String type = jsonObject.has("folder") ? "folder" : "file";
        odDriveItem.addField("item_type", type);
        items.add(odDriveItem);
      }
      odDriveItemPage.setItems(items);
      return odDriveItemPage;
    });
  }

  /**
   * A next link takes precedence: the delta link is read only when the page has no non-empty next
   * link, and when neither is present the page gets no link at all.
   */
  private void setupLinks(JsonObject msResponse, OneDrivePage<? extends MsGraphObject> odPage) {
    final String nextLink = msResponse.has("@odata.nextLink")
        ? msResponse.get("@odata.nextLink").getAsString() : null;
    if (!Strings.isNullOrEmpty(nextLink)) {
      odPage.setNextLink(OneDriveUrlHelper.trimLink(nextLink));
    } else {
      final String deltaLink = msResponse.has("@odata.deltaLink")
          ? msResponse.get("@odata.deltaLink").getAsString() : null;
      if (!Strings.isNullOrEmpty(deltaLink)) {
        odPage.setDeltatLink(OneDriveUrlHelper.trimLink(deltaLink));
      }
    }
  }

}
