/*
 * Emits access control records for groups and users when the configured security option is
 * enabled. A fetch with no input id lists every group and user from the client and emits each as a
 * candidate whose metadata gets a "type" field. Inputs with an id are dispatched on that "type": a
 * group becomes an access control record with its display name, and a user becomes one with its
 * display name, principal name and outbound links to the ids of everything it is a member of.
 * Inputs of any other type are logged and skipped; start does nothing, and stop shuts down the
 * client.
 */
package com.ixsadex.connector.plugins.onedrive.fetcher;

import com.ixsadex.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneDriveAccessControlFetcher implements ContentFetcher {

  private static final Logger logger = LoggerFactory.getLogger(OneDriveAccessControlFetcher.class);

  private final OneDriveClient client;
  private final OneDriveConfig config;


  @Inject
  public OneDriveAccessControlFetcher(OneDriveClient client, OneDriveConfig config) {
    this.client = client;
    this.config = config;
  }

  @Override
  public StartResult start(StartContext context) {
    return context.newResult();
  }

  @Override
  public StopResult stop(StopContext context) {
    // Errors from client.stop are logged and swallowed so stop still returns its result.
    try {
      client.stop();
    } catch (Exception e) {
      logger.error("Error while stopping OneDrive client", e);
    }
    return context.newResult();
  }

  /**
   * Checking containsKey first avoids calling equals on a null when the key is absent; e.g.
   * {"type":"user"} matches "user" but not "group".
   */
  private boolean isValid(Map<String, Object> metadata, String type) {
    return metadata.containsKey("type") && metadata.get("type").equals(type);
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    // With security disabled, every fetch returns an empty result and emits nothing.
    if (!config.properties().security().enabled()) {
      return ctx.newResult();
    }
    FetchInput fetchInput = ctx.getFetchInput();
    // An input without an id is the initial request that lists all groups and users.
    if (!fetchInput.hasId()) {
      processInitial(ctx);
    } else if (isValid(fetchInput.getMetadata(), "group")) {
      processGroup(ctx, fetchInput);
    } else if (isValid(fetchInput.getMetadata(), "user")) {
      processUser(ctx, fetchInput);
    } else {
      logger.warn("Skipping access control candidate {}", fetchInput);
    }

    return ctx.newResult();
  }

  private void processInitial(FetchContext ctx) {
    // The method reference adapts the client's iterator-returning getGroups into an Iterable so it
    // can be streamed; false makes the stream sequential.
    Iterable<MsGraphGroup> groupsIterable = client::getGroups;
    StreamSupport.stream(groupsIterable.spliterator(), false)
        .forEach(group -> {
          // This type field goes into the candidate metadata and is the value isValid matches when
          // an input with this id arrives.
          group.addField("type", "group");
          logger.info("Emitting group access control candidate {}", group.getId());
          ctx.newCandidate(group.getId())
              .withMetadata(group.getFields())
              .emit();
        });

    Iterable<MsGraphUser> usersIterable = client::getUsers;
    StreamSupport.stream(usersIterable.spliterator(), false)
        .forEach(user -> {
              user.addField("type", "user");
              logger.info("Emitting user access control candidate {} ", user.getId());
              ctx.newCandidate(user.getId())
                  .withMetadata(user.getFields())
                  .emit();
            }
        );
  }

  private void processUser(FetchContext ctx, FetchInput fetchInput) {
    logger.info("Emitting user {}", fetchInput);
    // Member-of ids become outbound links of the user's record; an empty membership gives no
    // links.
    Iterable<MsGraphMember> iterable = () -> client.getMemberOf(fetchInput.getId());
    List<String> parents = StreamSupport.stream(iterable.spliterator(), false)
        .map(MsGraphObject::getId)
        .collect(Collectors.toList());
    // displayName and userPrincipalName are read from the input metadata, which processInitial
    // filled from the user's fields; a missing key yields null.
    ctx
        .newAccessControl(fetchInput.getId())
        .metadata(m -> m.setString("type", "user")
            .setString("displayName", (String) fetchInput.getMetadata().get("displayName"))
            .setString("userPrincipalName",
                (String) fetchInput.getMetadata().get("userPrincipalName")))
        .fields(m -> m.setString("AC_TYPE", "user")
            .setString("AC_LABEL", (String) fetchInput.getMetadata().get("displayName"))
            .setString("principal",
                (String) fetchInput.getMetadata().get("userPrincipalName")))
        .addAllOutbound(parents)
        .emit();
  }

  /**
   * Groups get no outbound links here; only user records link to their groups.
   */
  private void processGroup(FetchContext ctx, FetchInput fetchInput) {
    logger.info("Emitting group {}", fetchInput);
    ctx
        .newAccessControl(fetchInput.getId())
        .metadata(m -> m.setString("type", "group")
            .setString("displayName", (String) fetchInput.getMetadata().get("displayName")))
        .fields(m -> m.setString("AC_TYPE", "group")
            .setString("AC_LABEL", (String) fetchInput.getMetadata().get("displayName")))
        .emit();
  }
}
