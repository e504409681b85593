/*
 * Turns one file input into an emitted item. When the size filter accepts the file's metadata, its
 * content is downloaded and emitted as a stream; otherwise a metadata-only document marked as
 * excluded is emitted. Download or emit failures are caught in process and become either a
 * document carrying the error message or an emitter error, depending on the addFailedDocs setting.
 * All three item shapes share the field map from buildFields, with id, parentId and metadata taken
 * from the input.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.processors;

import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.fetcher.filter.FileSizeFilter;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.FileInput;
import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileProcessor extends Processor<FileInput> {

  public static final String LW_FTP_FILE_ERROR_S = "_lw_ftp_file_error_s";
  public static final String LW_CONTENTS_EXCLUDED_S = "_lw_contents_excluded_s";

  private final Client client;
  private final FileSizeFilter filter;
  /**
   * Read once from config at construction; it chooses between an error document and an emitter
   * error for failed files.
   */
  private final boolean addFailedDocs;

  @Inject
  public FileProcessor(final Client client, final FileSizeFilter filter, final LimitDocumentWrapper config) {
    this.client = client;
    this.filter = filter;
    this.addFailedDocs = config.addFailedDocs();
  }

  @Override
  public FetchResult process(final TypedEmitter emitter, final FileInput input) {
    try {
      if (filter.shouldInclude(input.metadata())) {
        // The stream is opened before emitting, so a download failure surfaces as
        // FtpClientException and no content is emitted for this file.
        final InputStream inputStream = client.getFileAsContent(input.path());
        processFile(emitter, input, inputStream);
      } else {
        processMetadata(emitter, input);
      }
    } catch (final ContentEmitException e) {
      log.error("Problem processing the file {}", input.inputId(), e);
      // Both exception kinds go through the same reporting, so these failures still end in a
      // normal result rather than an exception.
      processFileDocument(emitter, input, e.getMessage());
    } catch (final FtpClientException e) {
      log.error("Problem downloading the file {}", input.inputId(), e);
      processFileDocument(emitter, input, e.getMessage());
    }
    return emitter.newResult();
  }

  private void processFileDocument(final TypedEmitter emitter, final FileInput input, final String message) {

    if (addFailedDocs) {
      // The document keeps the file's searchable fields and adds the message under
      // LW_FTP_FILE_ERROR_S in place of content.
      emitter.emitDocument(() -> buildErrorDocument(input, message));
    } else {
      emitter.emitError(input, message);
    }


  }
  private void processMetadata(final TypedEmitter emitter, final FileInput input) throws ContentEmitException {
    log.info("Processing file metadata for: {} with size {}", input.path(), input.metadata().size());
    emitter.emitDocument(() -> buildContentExcludedDocument(input));
  }

  private void processFile(final TypedEmitter emitter, final FileInput input, final InputStream inputStream) throws ContentEmitException {
    log.info("Processing file content for: {} with size {}", input.path(), input.metadata().size());
    // The content is built inside the supplier, wrapping the already opened stream together with
    // the same fields that a metadata-only document would carry.
    emitter.emitContentOrThrow(() -> buildContent(input, inputStream));
  }

  private TypedDocument buildContentExcludedDocument(final FileInput input) {
    final Map<String, Object> fields = buildFields(input);
    // Records why the content is missing; the other fields match those of a downloaded file.
    fields.put(LW_CONTENTS_EXCLUDED_S, "file size");
    return buildDocument(input, fields);
  }

  private TypedDocument buildErrorDocument(final FileInput input, final String errMsg) {
    final Map<String, Object> fields = buildFields(input);
    fields.put(LW_FTP_FILE_ERROR_S, errMsg);
    return buildDocument(input, fields);
  }

  private TypedDocument buildDocument(final FileInput input, final Map<String, Object> fields) {
    return TypedDocumentBuilder.builder()
        .id(input.inputId())
        .parentId(input.parentId())
        .fields(input.toItemFields(fields))
        .metadata(input.toItemMetadata())
        .build();
  }

  private TypedInputStreamContent buildContent(final FileInput input, final InputStream inputStream) {
    final Map<String, Object> fields = buildFields(input);
    return TypedInputStreamContentBuilder.builder()
        .id(input.inputId())
        .parentId(input.parentId())
        .fields(input.toItemFields(fields))
        .metadata(input.toItemMetadata())
        .inputStream(inputStream)
        .build();
  }

  /**
   * Returns a fresh mutable map on each call, so callers can add marker keys without affecting
   * other documents; isDirectory_b is fixed to false here.
   */
  private static Map<String, Object> buildFields(final FileInput input) {
    final Map<String, Object> fields = new HashMap<>();
    fields.put("server_s", input.serverUrl());
    fields.put("path_s", input.path());
    fields.put("url_s", input.url());
    fields.put("isDirectory_b", false);
    fields.put("name_s", input.metadata().name());
    fields.put("size_l", input.metadata().size());
    fields.put("owner_s", input.metadata().owner()); // owner of file or folder
    fields.put("group_s", input.metadata().group());
    fields.put("_lw_acls_ss", input.metadata().acls());

    return fields;
  }
}
