/*
 * Emits the uploaded blob as one content document on each fetch call. The downloader refreshes the
 * local copy and returns its path, and the file is opened and handed to the context under the
 * configured file ID and media type. An I/O failure becomes an error item for the same ID instead
 * of an exception, so fetch returns a result in both cases.
 */
package com.ixsadex.connector.plugins.fileupload.fetcher;

import com.ixsadex.connector.plugins.fileupload.config.ConfigWrapper;
import com.ixsadex.connector.plugins.fileupload.inject.DownloadFile;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileUploadFetcher implements ContentFetcher {

  private final DownloadFile file;
  private final ConfigWrapper config;

  @Inject
  public FileUploadFetcher(DownloadFile file, ConfigWrapper config) {
    this.file = file;
    this.config = config;
  }

  @Override
  public StartResult start(ContentFetcher.StartContext context) {
    log.debug("Starting fetcher context={}", context);
    return context.newResult();
  }

  @Override
  public FetchResult fetch(ContentFetcher.FetchContext ctx) {
    FetchInput input = ctx.getFetchInput();

    try {
      // get() first tries to write the blob to disk and then returns the local path that is opened
      // here.
      InputStream blobFile = Files.newInputStream(file.get());
      // The supplier returns the same stream, which is already open, each time it is called.
      ctx.newContent(config.fileId(), () -> blobFile).withContentType(config.mediaType()).emit();
      log.trace("Fetching input={}", input);
    } catch (IOException ex) {
      log.error("Problem getting the file", ex);

      ctx.newError(config.fileId(), String.format("problem getting: %s", ex.getMessage())).emit();
    }
      return ctx.newResult();
  }

  @Override
  public StopResult stop(ContentFetcher.StopContext context) {
    log.info("Stopping fetcher context={}", context);
    return context.newResult();
  }
}
