/*
 * Reads Box folder data for a user the caller chooses: collaborations, one page of children, and
 * folder metadata. Every call takes a pooled connection for the given UserConnectionInput and
 * fills a URL template with the folder id. Children are listed one marker page per call, so the
 * caller drives the paging. Collaborations come from a single request with no paging.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;
import com.ixsadex.connector.plugins.box.request.PaginatedMarkerRequest;
import com.ixsadex.connector.plugins.box.request.Request;
import com.ixsadex.connector.plugins.box.response.Collaboration;
import com.ixsadex.connector.plugins.box.response.EntriesResponse;
import com.ixsadex.connector.plugins.box.response.Folder;
import com.ixsadex.connector.plugins.box.response.Item;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class FolderClient extends Client {

  private static final TypeToken<EntriesResponse<Collaboration>> COLLABORATION_ENTRIES_TYPE = new TypeToken<EntriesResponse<Collaboration>>() {};
  private static final TypeToken<PaginatedMarkerResponse<Item>> FOLDER_CHILDREN_PAGINATED_TYPE = new TypeToken<PaginatedMarkerResponse<Item>>() {};
  private static final TypeToken<Folder> FOLDER_TYPE = new TypeToken<Folder>() {};
  /**
   * Every field name in BoxItem.ALL_FIELDS. It is package-private and also used by FileClient, so
   * file metadata requests ask for the same set.
   */
  static final List<String> ITEM_CHILDREN_FIELDS = Stream.of(BoxItem.ALL_FIELDS).collect(Collectors.toList());

  private final BoxConnectionProperties connectionsProperties;

  @Inject
  public FolderClient(BoxConfig config, PoolConnManager poolManager) {
    super(poolManager);
    this.connectionsProperties = config.properties().connectionsConfig();
  }

  /**
   * Makes one request with no limit or marker and returns only the entries of that response.
   */
  public Iterable<Collaboration> getFolderCollaborations(UserConnectionInput input, String id) throws BoxException {
    EntriesResponse<Collaboration> response = Request.builder()
        .connection(getApiConnection(input))
        .template(BoxFolder.GET_COLLABORATIONS_URL)
        .value(id)
        .build()
        .request(COLLABORATION_ENTRIES_TYPE);
    return response.entries;
  }

  /**
   * Each call fetches at most pageSize children starting at the given marker. Listing a large
   * folder means calling again with the marker for the next page.
   */
  public PaginatedMarkerResponse<Item> listFolderChildren(UserConnectionInput input, String id, String marker)
      throws BoxException {
     return PaginatedMarkerRequest.builder()
        .connection(getApiConnection(input))
        .template(BoxFolder.GET_ITEMS_URL)
        .value(id)
        .fields(ITEM_CHILDREN_FIELDS)
        .limit(connectionsProperties.pageSize())
        .nextMarker(marker)
        .build()
        .request(FOLDER_CHILDREN_PAGINATED_TYPE);
  }

  /**
   * Uses the same field list as the child listing, so a folder fetched directly asks for the same
   * fields as one seen as a child.
   */
  public Folder getFolderMetadata(UserConnectionInput input, String folderId) throws BoxException {
    return Request.builder()
        .connection(getApiConnection(input))
        .template(BoxFolder.FOLDER_INFO_URL_TEMPLATE)
        .value(folderId)
        .param("fields", ITEM_CHILDREN_FIELDS)
        .build()
        .request(FOLDER_TYPE);
  }
}
