/*
 * Reads Box file data for a user the caller chooses: collaboration listings, raw content and
 * metadata. Each method takes a connection from the pool for the given UserConnectionInput and
 * fills a URL template with the file id. It then either executes the request or, for
 * collaborations, hands back the built iterable request. Metadata requests reuse the folder
 * client's field list, so files and folder children ask for the same fields.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.BoxFile;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;
import com.ixsadex.connector.plugins.box.request.IterableRequest;
import com.ixsadex.connector.plugins.box.request.Request;
import com.ixsadex.connector.plugins.box.response.Collaboration;
import com.ixsadex.connector.plugins.box.response.File;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;

import java.io.InputStream;

import javax.inject.Inject;

public class FileClient extends Client{

  /**
   * Collaborations arrive as marker-paginated pages, and this token tells the request how to parse
   * each page.
   */
  private static final TypeToken<PaginatedMarkerResponse<Collaboration>> COLLABORATION_PAGINATED_TYPE = new TypeToken<PaginatedMarkerResponse<Collaboration>>() {};
  private static final TypeToken<File> FILE_TYPE = new TypeToken<File>() {};

  private final BoxConnectionProperties connectionsProperties;

  @Inject
  public FileClient(BoxConfig config, PoolConnManager poolManager) {
    super(poolManager);
    this.connectionsProperties = config.properties().connectionsConfig();
  }

  /**
   * Returns the built IterableRequest itself, configured with the page size, rather than a
   * collected list.
   */
  public Iterable<Collaboration> getFileCollaborations(UserConnectionInput input, String id) throws BoxException {
    return IterableRequest.<Collaboration>builder()
        .connection(getApiConnection(input))
        .template(BoxFile.GET_ALL_FILE_COLLABORATIONS_URL)
        .value(id)
        .limit(connectionsProperties.pageSize())
        .typeToken(COLLABORATION_PAGINATED_TYPE)
        .build();
  }

  /**
   * Returns the response stream as is; nothing here closes it, so the caller must.
   */
  public InputStream downloadFile(UserConnectionInput input, String fileId) throws BoxException {
    return Request.builder()
        .connection(getApiConnection(input))
        .template(BoxFile.CONTENT_URL_TEMPLATE)
        .value(fileId)
        .build()
        .requestStream();
  }

  public File getFileMetadata(UserConnectionInput input, String fileId) throws BoxException {
    return Request.builder()
        .connection(getApiConnection(input))
        .template(BoxFile.FILE_URL_TEMPLATE)
        .value(fileId)
        .param("fields", FolderClient.ITEM_CHILDREN_FIELDS)
        .build()
        .request(FILE_TYPE);
  }
}
