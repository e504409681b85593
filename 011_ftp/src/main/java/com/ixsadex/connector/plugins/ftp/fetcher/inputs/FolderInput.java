package com.ixsadex.connector.plugins.ftp.fetcher.inputs;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * A folder to list, at the given depth (a start folder is depth 1). Its id is its url. A transient
 * candidate is not kept by the host (folders that are not indexed).
 */
@Builder
@Value
@Accessors(fluent = true)
public class FolderInput implements FTPInput {

  @NonNull String inputId;
  @NonNull String parentId;
  @NonNull String serverUrl;
  @NonNull String path;
  @NonNull FtpItem metadata;
  boolean isTransient;
  int depth;

  public String url() {
    return toUrl(serverUrl, path);
  }

  private static String toUrl(String serverUrl, String path) {
    return serverUrl + (path.startsWith("/") ? "" : "/") + path;
  }

  public TypedCandidate toCandidate() {
    return toCandidate(this, isTransient);
  }

  public static class FolderInputBuilder {
    // the id is always the folder's url
    public FolderInput build() {
      inputId(toUrl(serverUrl, path));
      return new FolderInput(inputId, parentId, serverUrl, path, metadata, isTransient, depth);
    }
  }
}
