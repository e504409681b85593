package com.ixsadex.connector.plugins.box.fetcher.configurator;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.exception.code.ConnectionErrorCode;
import com.ixsadex.connector.plugins.box.exception.code.RequestErrorCode;
import com.ixsadex.connector.plugins.box.helper.BoxSecurityHelper;

import java.util.Set;

import javax.inject.Inject;

/**
 * Reads what the processors and the validator need from the config.
 */
public class ConfigWrapper {

  /**
   * The id of the root folder ("All Files").
   */
  static final String ROOT_FOLDER_ID = "0";

  private final BoxConfig config;
  private final FolderClient folderClient;
  private final SystemUserManager userManager;

  @Inject
  public ConfigWrapper(final BoxConfig config, final FolderClient folderClient, final SystemUserManager userManager) {
    this.config = config;
    this.folderClient = folderClient;
    this.userManager = userManager;
  }

  public boolean isSecurityTrimmingEnabled() {
    return BoxSecurityHelper.isSecurityTrimmingEnabled(config.properties());
  }

  /**
   * The configured folder ids; none configured means the whole account, whose root folder is "0".
   */
  public Set<String> getItemIds() {
    final Set<String> items = config.properties().application().boxItems();
    return items == null || items.isEmpty() ? ImmutableSet.of(ROOT_FOLDER_ID) : ImmutableSet.copyOf(items);
  }

  /**
   * Each configured item must be a folder id (digits, as in the folder's URL) of a folder that the
   * system user can read. A failed connection is left to the validator's user check.
   */
  public void validateItems() {
    for (final String itemId : getItemIds()) {
      if (!itemId.matches("\\d+")) {
        throw BoxRuntimeException.builder()
            .message(String.format("Item [%s] is not a folder ID", itemId))
            .errorCode(RequestErrorCode.NOT_FOUND)
            .build();
      }
      try {
        folderClient.getFolderMetadata(userManager.getSystemUserInput(), itemId);
      } catch (final BoxException e) {
        if (e.errorCode() != ConnectionErrorCode.NO_CONNECTION) {
          throw BoxRuntimeException.builder()
              .exception(e)
              .message(String.format("Folder [%s] can't be read: %s", itemId, e.getMessage()))
              .errorCode(RequestErrorCode.NOT_FOUND)
              .build();
        }
      }
    }
  }
}
