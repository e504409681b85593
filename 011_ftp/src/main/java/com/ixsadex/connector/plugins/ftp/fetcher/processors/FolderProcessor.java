/*
 * Processes one folder input: it optionally emits a document for the folder itself, then lists the
 * folder's entries through the client and emits a candidate for each entry. Subfolders become new
 * folder inputs one level deeper, and files become file inputs unless the path filters skip them,
 * so the crawl proceeds folder by folder through repeated calls. Listing errors are reported as an
 * emitter error for the folder.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.processors;

import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.PathFilters;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.FileInput;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.FolderInput;
import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FolderProcessor extends Processor<FolderInput> {
  private final Client client;
  private final PathFilters pathFilters;

  private final boolean includeDirectories;
  private final int maxDepth;

  @Inject
  public FolderProcessor(final Client client, final LimitDocumentWrapper limitDocumentWrapper,
                         final PathFilters pathFilters) {
    this.client = client;
    this.pathFilters = pathFilters;
    this.includeDirectories = limitDocumentWrapper.includeDirectories();
    this.maxDepth = limitDocumentWrapper.maxDepth();
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final FolderInput input) {
    // The directory filter only suppresses this folder's own document; its entries are still
    // listed below.
    if (includeDirectories && !pathFilters.shouldSkipDirectory(input.path())) {
      emitFolderDocument(ctx, input);
    }

    try {
      processFolder(ctx, input);
    } catch (final FtpClientException e) {
      log.error("Problem consuming items from input={}", input.inputId(), e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  private void emitFolderDocument(final TypedEmitter ctx, final FolderInput input) {
    log.info("Emitting folder document for: {}", input.path());
    ctx.emitDocument(() -> buildFolderDocument(input));
  }

  private TypedDocument buildFolderDocument(final FolderInput input) {
    Map<String, Object> fields = new HashMap<>();
    fields.put("server_s", input.serverUrl());
    fields.put("path_s", input.path());
    fields.put("url_s", input.url());
    fields.put("isDirectory_b", true);
    fields.put("name_s", input.metadata().name());
    fields.put("size_l", input.metadata().size());
    fields.put("owner_s", input.metadata().owner()); // owner of file or folder
    fields.put("group_s", input.metadata().group());
    fields.put("_lw_acls_ss", input.metadata().acls());




    return TypedDocumentBuilder.builder()
        .id(input.inputId())
        .parentId(input.parentId())
        .fields(input.toItemFields(fields))
        .metadata(input.toItemMetadata())
        .build();
  }

  private void processFolder(final TypedEmitter ctx, final FolderInput input) throws FtpClientException {
    // emitCandidate runs once per listed item from inside consumeListOfItems.
    client.consumeListOfItems(input.path(), item -> emitCandidate(ctx, input, item));
  }

  private void emitCandidate(final TypedEmitter ctx, final FolderInput input, final FtpItem item) {

    // A maxDepth of zero or less disables the limit. The check uses the parent folder's depth, so
    // with maxDepth 2 a folder at depth 2 still emits depth 3 subfolders, and a depth 3 folder
    // emits no children at all.
    if (maxDepth > 0 && input.depth() > maxDepth) {
      log.info("Skipping directory {} - depth {} exceeds max depth {}", item.path(), input.depth(), maxDepth);
      return;
    }

    // Child inputs copy this folder's parentId and server url. Subfolders are transient when
    // directory documents are off, and they are not checked against the directory filter until
    // they are processed.
    if (item.isDirectory()) {
      ctx.emitCandidate(() -> FolderInput.builder()
          .parentId(input.parentId())
          .serverUrl(input.serverUrl())
          .path(item.path())
          .metadata(item)
          .isTransient(!includeDirectories)
          .depth(input.depth() + 1)
          .build()
          .toCandidate());
    } else {
      // Only files are checked against the file filter here; a skipped file produces no candidate
      // at all.
      if (pathFilters.shouldSkipFile(item.path())) {
        return;
      }
      ctx.emitCandidate(() -> FileInput.builder()
          .parentId(input.parentId())
          .serverUrl(input.serverUrl())
          .path(item.path())
          .metadata(item)
          .build()
          .toCandidate());
    }
  }
}
