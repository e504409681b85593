/*
 * Content fetcher that hands its lifecycle to the injected processor runner and FTP client. Start
 * returns a fresh result and prepares nothing. Each fetch passes its context and input to the
 * processor runner and returns that runner's result unchanged. Stop closes the client.
 */
package com.ixsadex.connector.plugins.ftp.fetcher;

import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * FTP content fetcher that delegates processing to the processor runner.
 */
@Slf4j
public class FtpFetcher implements ContentFetcher {

  public static final String NAME = "content";

  private final ProcessorRunner processorRunner;
  private final Client client;

  @Inject
  public FtpFetcher(final ProcessorRunner processorRunner, final Client client) {
    this.processorRunner = processorRunner;
    this.client = client;
  }

  @Override
  public StartResult start(StartContext startCtx) {
    return startCtx.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    final FetchInput input = fetchContext.getFetchInput();
    // The runner receives the context as well as the input, so it can build the result from that
    // context.
    return processorRunner.process(fetchContext, input);
  }

  @Override
  public StopResult stop(StopContext stopCtx) {
    // Close runs before the log line, so the message appears only if close returns without
    // throwing.
    client.close();
    log.info("FTPFetcher stopped - all clients closed");
    return stopCtx.newResult();
  }
}
