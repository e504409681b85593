/*
 * Lists and looks up Box groups, always with the SystemUserManager input rather than a per-call
 * user. Listing uses offset pagination, one page per call. Both listing and lookup ask only for
 * id, name and description.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.BoxGroup;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.request.PaginatedOffsetRequest;
import com.ixsadex.connector.plugins.box.request.Request;
import com.ixsadex.connector.plugins.box.response.Group;
import com.ixsadex.connector.plugins.box.response.PaginatedOffsetResponse;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class GroupClient extends Client {

  private static final TypeToken<PaginatedOffsetResponse<Group>> GROUP_PAGINATED_TYPE = new TypeToken<PaginatedOffsetResponse<Group>>() {};
  private static final TypeToken<Group> GROUP_TYPE = new TypeToken<Group>() {};
  /**
   * Shared by the listing and the single lookup, so a Group from either path is requested with the
   * same fields.
   */
  private static final List<String> GROUP_FIELDS = Stream.of("id", "name", "description").collect(Collectors.toList());

  private final BoxConnectionProperties connectionsProperties;
  private final SystemUserManager systemUserManager;

  @Inject
  public GroupClient(BoxConfig config, PoolConnManager poolManager, SystemUserManager systemUserManager) {
    super(poolManager);
    this.connectionsProperties = config.properties().connectionsConfig();
    this.systemUserManager = systemUserManager;
  }

  /**
   * The offset is passed through unchanged, so the caller must advance it. For example, with a
   * page size of 100, offsets 0, 100 and 200 fetch the first three pages.
   */
  public PaginatedOffsetResponse<Group> getGroupsPage(int offset) throws BoxException {
    return PaginatedOffsetRequest.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxGroup.GROUPS_URL_TEMPLATE)
        .fields(GROUP_FIELDS)
        .limit(connectionsProperties.pageSize())
        .offset(offset)
        .build()
        .request(GROUP_PAGINATED_TYPE);
  }

  public Group getGroupMetadata(String groupId) throws BoxException {
    // Resolves the system user input and its pooled connection on every call, so each lookup goes
    // through the pool again.
    return Request.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(BoxGroup.GROUP_URL_TEMPLATE)
        .value(groupId)
        .param("fields", GROUP_FIELDS)
        .build()
        .request(GROUP_TYPE);
  }
}
