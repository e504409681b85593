/*
 * Starts a crawl. It emits the configurator's candidate, then a groups page at offset 0 when
 * security trimming is enabled, and in every case a checkpoint with the current timestamp as
 * createdAfter and stream position "0".
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.fetcher.configurator.ConfigWrapper;
import com.ixsadex.connector.plugins.box.fetcher.configurator.InitialConfigurator;
import com.ixsadex.connector.plugins.box.helper.CheckpointHelper;
import com.ixsadex.connector.plugins.box.input.CheckpointInput;
import com.ixsadex.connector.plugins.box.input.GroupsPageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

public class InitialProcessor extends Processor<InitialInput> {
  private final InitialConfigurator initialConfigurator;
  private final ConfigWrapper config;

  @Inject
  public InitialProcessor(final InitialConfigurator initialConfigurator, ConfigWrapper config) {
    this.initialConfigurator = initialConfigurator;
    this.config = config;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final InitialInput ignored) {
    ctx.emitCandidate(initialConfigurator::getCandidate);
    if (config.isSecurityTrimmingEnabled()) {
      final GroupsPageInput pageInput = GroupsPageInput.builder().offset(0).build();
      ctx.emitCandidate(pageInput::toCandidate);
    }
    // The timestamp is taken when this line runs, after the candidates are emitted, and the stream
    // position starts at "0".
    final CheckpointInput checkpointInput = CheckpointInput.builder().createdAfter(CheckpointHelper.getCurrentTimestamp()).streamPosition("0").build();
    ctx.emitCheckpoint(checkpointInput::toCheckpoint);
    return ctx.newResult();
  }
}
