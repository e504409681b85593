/*
 * Builds a request for the Box events endpoint, always authenticated with the input supplied by
 * SystemUserManager. The request filters on a fixed list of event types, uses the configured page
 * size, and starts from the stream position or creation time the caller passes in. Unlike the
 * sibling clients, it returns the built request without executing it, so reading the events is
 * left to the caller.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.URLTemplate;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.request.EventIterableRequest;
import com.ixsadex.connector.plugins.box.response.PaginatedStreamResponse;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

public class EventClient extends Client {

  private static final TypeToken<PaginatedStreamResponse> EVENT_LOGS_TYPE = new TypeToken<PaginatedStreamResponse>() {};
  /**
   * Seventeen event type names sent as the filter, so events of any other type are not requested.
   */
  private static final List<String> EVENT_TYPES = Stream.of("MOVE", "COPY", "EDIT", "UPLOAD", "RENAME", "DELETE",
      "UNDELETE", "NEW_USER", "EDIT_USER", "DELETE_USER", "GROUP_EDITED", "GROUP_DELETION", "GROUP_ADD_USER",
      "GROUP_CREATION", "GROUP_REMOVE_USER", "COLLABORATION_INVITE", "COLLABORATION_REMOVE").collect(Collectors.toList());
  public static final URLTemplate EVENTS_URL_TEMPLATE = new URLTemplate("events");

  private final BoxConnectionProperties connectionsProperties;
  private final SystemUserManager systemUserManager;

  @Inject
  public EventClient(BoxConfig config, PoolConnManager poolManager, SystemUserManager systemUserManager) {
    super(poolManager);
    this.connectionsProperties = config.properties().connectionsConfig();
    this.systemUserManager = systemUserManager;
  }

  /**
   * The pooled connection is looked up while the request is being built, so a failed lookup throws
   * BoxException here, before any event is read.
   */
  public EventIterableRequest getEventLogs(String streamPosition, String createdAfter) throws BoxException {
    return EventIterableRequest.builder()
        .connection(getApiConnection(systemUserManager.getSystemUserInput()))
        .template(EVENTS_URL_TEMPLATE)
        .typeToken(EVENT_LOGS_TYPE)
        .limit(connectionsProperties.pageSize())
        .streamPosition(streamPosition)
        .createdAfter(createdAfter)
        .eventTypes(EVENT_TYPES)
        .build();
  }
}
