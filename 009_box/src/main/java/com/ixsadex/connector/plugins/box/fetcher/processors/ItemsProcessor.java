/*
 * Starts indexing from a configured list of item IDs. Each ID is fetched as a folder with the
 * system user's input and emitted as a FolderInput candidate whose parent ID is "items" and whose
 * set holds only the current user's ID. When security trimming is enabled, a users page is also
 * emitted without root-folder fetching. Any failure, whether from the current-user lookup or from
 * any item, is emitted as one error for the whole input.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.fetcher.configurator.ConfigWrapper;
import com.ixsadex.connector.plugins.box.input.FolderInput;
import com.ixsadex.connector.plugins.box.input.ItemsInput;
import com.ixsadex.connector.plugins.box.input.UsersPageInput;
import com.ixsadex.connector.plugins.box.response.Folder;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemsProcessor extends Processor<ItemsInput> {
  private static final Logger logger = LoggerFactory.getLogger(ItemsProcessor.class);

  private final UserClient userClient;
  private final FolderClient folderClient;
  private final SystemUserManager userManager;
  private final ConfigWrapper config;

  @Inject
  public ItemsProcessor(
      final UserClient userClient,
      final FolderClient folderClient,
      final SystemUserManager userManager,
      final ConfigWrapper config
  ) {
    this.userClient = userClient;
    this.folderClient = folderClient;
    this.userManager = userManager;
    this.config = config;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final ItemsInput input) {
    try {
      // The current user is fetched once and shared by every item, so all configured items get the
      // same single-ID set.
      final User currentUser = userClient.getCurrentUser();
      // Candidates are emitted one item at a time. If the third item fails, the first two are
      // already emitted and the remaining ones are not.
      config.getItemIds().stream()
          .map(itemId -> folderInput(itemId, currentUser))
          .forEach(folderInput -> ctx.emitCandidate(folderInput::toCandidate));

      // This is not reached when any item fails, since the exception leaves the try block first.
      if (config.isSecurityTrimmingEnabled()) {
        UsersPageInput usersPageInput = UsersPageInput.builder()
            .fetchRootFolder(false)
            .build();
        ctx.emitCandidate(usersPageInput::toCandidate);
      }
    } catch (Exception e) {
      logger.error("Error while processing initial items", e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }

  private FolderInput folderInput(String folderId, User currentUser) {
    try {
      // The system user input is used both for the fetch and as the input handed to toInput.
      Folder folder = folderClient.getFolderMetadata(userManager.getSystemUserInput(), folderId);
      return folder.toInput(userManager.getSystemUserInput(), "items", Sets.newHashSet(currentUser.id));
    } catch (BoxException e) {
      // Wrapping the error in an unchecked exception lets it pass out of the stream lambda while
      // keeping its message and error code; process catches it as a plain Exception.
      throw BoxRuntimeException.builder()
          .exception(e).message(e.getMessage())
          .errorCode(e.errorCode())
          .build();
    }
  }
}
