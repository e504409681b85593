/*
 * Reads one page of users by marker and fans it out into candidates. Each user is emitted as a
 * candidate only when security trimming is enabled. Active users also yield a root-folder
 * candidate when the page input asks for root folders. If the response carries a next marker, a
 * new page input with that marker and the same root-folder flag is emitted. Pages therefore chain
 * until a response has no marker. A BoxException is reported as an error on the page input.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.fetcher.configurator.ConfigWrapper;
import com.ixsadex.connector.plugins.box.input.FolderInput;
import com.ixsadex.connector.plugins.box.input.UserInput;
import com.ixsadex.connector.plugins.box.input.UsersPageInput;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersPageProcessor extends Processor<UsersPageInput> {

  private static final Logger logger = LoggerFactory.getLogger(UsersPageProcessor.class);

  private final UserClient client;
  private final ConfigWrapper config;

  @Inject
  public UsersPageProcessor(final UserClient client, final ConfigWrapper config) {
    this.client = client;
    this.config = config;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final UsersPageInput input) {
    logger.info("Processing users page with marker [{}]", input.nextMarker());
    try {
      final PaginatedMarkerResponse<User> response = client.getUsersPage(input.nextMarker());
      response.entries.forEach(
          user -> {
            final UserInput userInput = user.toInput();
            // Emitting the user itself depends only on trimming, while the root-folder branch
            // below is independent of this setting.
            if (config.isSecurityTrimmingEnabled()) {
              ctx.emitCandidate(userInput::toCandidate);
            }

            // The constant-first comparison treats a null status as inactive, so no root folder is
            // emitted for such users.
            if (User.Status.ACTIVE.equals(userInput.status()) && input.fetchRootFolder()) {
              logger.info(
                  "Emitting root folder for user: [{}] with ID: [{}]", user.login, user.id);
              // The root folder uses folder id "0" and the user's login as parent, principal and
              // parent ACL. For login "jdoe", the input id is "root-folder-jdoe". The folder
              // starts with no collaborations flagged.
              final FolderInput folderInput =
                  FolderInput.builder()
                      .parentId(user.login)
                      .inputId(String.format("root-folder-%s", user.login))
                      .folderId("0")
                      .userId(user.id)
                      .userPrincipal(user.login)
                      .parentAcl(user.login)
                      .hasCollaborations(false)
                      .build();
              ctx.emitCandidate(folderInput::toCandidate);
            }
          });
      if (response.hasNextMarker()) {
        logger.info("Emitting users page with next marker");
        final UsersPageInput pageInput =
            UsersPageInput.builder()
                .fetchRootFolder(input.fetchRootFolder())
                .nextMarker(response.nextMarker)
                .build();
        ctx.emitCandidate(pageInput::toCandidate);
      }
    } catch (final BoxException e) {
      // When getUsersPage throws, nothing from this page is emitted, including the next-page
      // candidate, so the marker chain stops here.
      ctx.emitError(input, e.getMessage());
      logger.error("Error while processing users page", e);
    }
    return ctx.newResult();
  }
}
