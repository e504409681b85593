/*
 * Immutable crawl input for one starting path on a server, whose builder derives its id and whose
 * toCandidate passes it to the shared FTPInput conversion.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.inputs;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class PathInput implements FTPInput {

  @NonNull String inputId;
  @NonNull String parentId;
  @NonNull String serverUrl;
  @NonNull String path;

  public TypedCandidate toCandidate() {
    return toCandidate(this, true);
  }

  public static class PathInputBuilder {
    // the id is always derived from the server url and the path
    public PathInput build() {
      // A serverUrl "srv" and path "/docs" give "path-srv/docs"; any inputId the caller set
      // earlier is discarded.
      inputId(String.format("path-%s%s", serverUrl, path));
      return new PathInput(inputId, parentId, serverUrl, path);
    }
  }

}
