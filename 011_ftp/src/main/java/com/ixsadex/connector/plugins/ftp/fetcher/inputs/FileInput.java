package com.ixsadex.connector.plugins.ftp.fetcher.inputs;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * A file found on the server, with the listing's metadata. Its id is its url.
 */
@Builder
@Value
@Accessors(fluent = true)
public class FileInput implements FTPInput {

  @NonNull String inputId;
  @NonNull String parentId;
  @NonNull String serverUrl;
  @NonNull String path;
  @NonNull FtpItem metadata;

  public String url() {
    return toUrl(serverUrl, path);
  }

  private static String toUrl(String serverUrl, String path) {
    return serverUrl + (path.startsWith("/") ? "" : "/") + path;
  }

  public TypedCandidate toCandidate() {
    return toCandidate(this, false);
  }

  public static class FileInputBuilder {
    // the id is always the file's url
    public FileInput build() {
      inputId(toUrl(serverUrl, path));
      return new FileInput(inputId, parentId, serverUrl, path, metadata);
    }
  }
}
