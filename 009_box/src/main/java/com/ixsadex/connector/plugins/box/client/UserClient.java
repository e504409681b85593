/*
 * Reads Box users and their group memberships, always through the pooled connection for the
 * SystemUserManager input. Users are listed in marker-paginated pages, one page per call.
 * Memberships, the current user and single users each come from one request. User requests ask
 * only for id, login, name, role and status.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.BoxUser;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.request.PaginatedMarkerRequest;
import com.ixsadex.connector.plugins.box.request.Request;
import com.ixsadex.connector.plugins.box.response.EntriesResponse;
import com.ixsadex.connector.plugins.box.response.GroupMembership;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;
import com.ixsadex.connector.plugins.box.response.User;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class UserClient extends Client {

  private static final TypeToken<PaginatedMarkerResponse<User>> USER_PAGINATED_TYPE = new TypeToken<PaginatedMarkerResponse<User>>() {};
  private static final TypeToken<EntriesResponse<GroupMembership>> GROUP_MEMBERSHIP_ENTRIES_TYPE = new TypeToken<EntriesResponse<GroupMembership>>() {};
  private static final TypeToken<User> USER_TYPE = new TypeToken<User>() {};
  /**
   * Used for the listing, the current user and single lookups alike, so User objects from each
   * path are requested with the same fields.
   */
  private static final List<String> USER_FIELDS = Stream.of("id", "login", "name", "role", "status").collect(Collectors.toList());

  private final BoxConnectionProperties connectionsProperties;
  private final SystemUserManager systemUserManager;

  @Inject
  public UserClient(BoxConfig config, PoolConnManager poolManager, SystemUserManager systemUserManager) {
    super(poolManager);
    this.connectionsProperties = config.properties().connectionsConfig();
    this.systemUserManager = systemUserManager;
  }

  /**
   * Returns one page of at most pageSize users starting at the given marker. To walk all users,
   * the caller repeats the call with the next marker.
   */
  public PaginatedMarkerResponse<User> getUsersPage(String  marker) throws BoxException {
    return PaginatedMarkerRequest.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxUser.USERS_URL_TEMPLATE)
        .fields(USER_FIELDS)
        .limit(connectionsProperties.pageSize())
        .nextMarker(marker)
        .build()
        .request(USER_PAGINATED_TYPE);
  }

  /**
   * Makes one request with no limit, marker or field list and returns only the entries of that
   * response; no further pages are fetched.
   */
  public Iterable<GroupMembership> getUserMemberships(String userId) throws BoxException {
    EntriesResponse<GroupMembership> memberships = Request.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxUser.USER_MEMBERSHIPS_URL_TEMPLATE)
        .value(userId)
        .build()
        .request(GROUP_MEMBERSHIP_ENTRIES_TYPE);
    return memberships.entries;
  }

  /**
   * Fills the "me" template, so the result describes whichever account the system user input
   * authenticates as.
   */
  public User getCurrentUser() throws BoxException {
    return Request.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxUser.GET_ME_URL)
        .param("fields", USER_FIELDS)
        .build()
        .request(USER_TYPE);
  }

  /**
   * Uses the same fields as the listing, but for the single user id inserted into the user URL
   * template.
   */
  public User getUserMetadata(String userId) throws BoxException {
    return Request.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxUser.USER_URL_TEMPLATE)
        .value(userId)
        .param("fields", USER_FIELDS)
        .build()
        .request(USER_TYPE);
  }
}
