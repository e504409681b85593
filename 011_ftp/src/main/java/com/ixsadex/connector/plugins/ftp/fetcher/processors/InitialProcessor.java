/*
 * Seeds a crawl from the configured paths by emitting one path candidate per path, each with an
 * empty parentId, and then emits a checkpoint input for the server url.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.processors;

import com.ixsadex.connector.plugins.ftp.fetcher.inputs.CheckpointInput;
import com.ixsadex.connector.plugins.ftp.fetcher.inputs.PathInput;
import com.ixsadex.connector.plugins.ftp.wrapper.FtpConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InitialProcessor extends Processor<InitialInput> {

  private final FtpConfigWrapper config;
  private final ServerConfigWrapper serverConfig;


  @Inject
  public InitialProcessor(FtpConfigWrapper config, ServerConfigWrapper serverConfig) {
    this.config = config;
    this.serverConfig = serverConfig;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final InitialInput ignored) {
    final List<String> paths = config.paths();

    log.info("When Initial Paths detect root, only root will be crawled");

    // If any configured path is "/", the other paths are ignored and only root is emitted. An
    // empty list emits no path candidates, only the checkpoint.
    if (paths.contains("/")) {
          emitPaths(ctx,  "/");
    } else {
      paths.forEach(path -> {
        // Duplicate paths are not removed, so they produce candidates with the same derived id.
        emitPaths(ctx,  path);
      });
    }

    final CheckpointInput checkpointInput = CheckpointInput.builder()
        .serverUrl(serverConfig.serverUrl())
        .build();

    // The checkpoint is emitted after all path candidates.
    ctx.emitCheckpoint(checkpointInput::toCheckpoint);

    return ctx.newResult();
  }

  private void emitPaths(TypedEmitter ctx, final String path) {
    final PathInput input = PathInput.builder()
        .serverUrl(serverConfig.serverUrl())
        .parentId("")
        .path(path)
        .build();

    ctx.emitCandidate(input::toCandidate);
  }

}
