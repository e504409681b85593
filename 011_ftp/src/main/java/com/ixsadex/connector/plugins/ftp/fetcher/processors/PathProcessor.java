/*
 * Resolves one configured starting path. The client reports the item found at that path, and each
 * reported item becomes either a folder candidate at depth 1 or a file candidate, both keeping the
 * path input's parentId and server url. Client failures are reported as an emitter error for the
 * path input.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.processors;

import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.FileInput;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.FolderInput;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.PathInput;
import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PathProcessor extends Processor<PathInput> {
  private final Client client;
  /**
   * Derived once at construction: folder candidates are transient when directory documents are
   * disabled.
   */
  private final boolean folderCandidTransient;

  @Inject
  public PathProcessor(final Client client, final LimitDocumentWrapper limitDocumentWrapper) {
    this.client = client;
    this.folderCandidTransient = !limitDocumentWrapper.includeDirectories();
  }

  @Override
  public FetchResult process(final TypedEmitter emitter, final PathInput input) {
    try {
      processPath(emitter, input);
    } catch (final FtpClientException e) {
      log.error("Problem consuming items from input={}", input.inputId(), e);
      emitter.emitError(input, e.getMessage());
    }
    return emitter.newResult();
  }

  private void processPath(final TypedEmitter emitter, final PathInput input) throws FtpClientException {
    log.info("Process Initial Path {}", input.path());
    // emitCandidate runs for each item that consumeInitialPath passes to the callback.
    client.consumeInitialPath(input.path(), item -> emitCandidate(emitter, input, item));
  }

  private void emitCandidate(final com.ixsadex.connectors.components.processor.TypedEmitter emitter, final PathInput input, final FtpItem item) {
    // Both branches take the path from the input rather than the item, so the new candidate
    // addresses the configured path. Depth starts at 1, the level that FolderProcessor compares
    // against maxDepth.
    if (item.isDirectory()) {
      emitter.emitCandidate(() -> FolderInput.builder()
          .parentId(input.parentId())
          .serverUrl(input.serverUrl())
          .path(input.path())
          .metadata(item)
          .isTransient(folderCandidTransient)
          .depth(1)
          .build()
          .toCandidate());
    } else {
      emitter.emitCandidate(() -> FileInput.builder()
          .parentId(input.parentId())
          .serverUrl(input.serverUrl())
          .path(input.path())
          .metadata(item)
          .build()
          .toCandidate());
    }
  }
}
