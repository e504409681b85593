/*
 * Builds a connector plugin whose only fetcher, named "content", receives a ProcessorRunner from
 * Guice through ProcessorModule and passes every fetch straight to it. The test drives this with
 * an empty properties map, which matches the empty SampleConfig.Properties.
 */
package com.ixsadex.connectors.components.processor.sample;

import com.google.inject.Module;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import javax.inject.Inject;

/**
 * A plugin wired as the connectors wire theirs: a fetcher that hands each input to the processors
 * that ProcessorModule finds in this package.
 */
public class SamplePlugin implements ConnectorPluginProvider {

  public interface SampleConfig extends ConnectorConfig<SampleConfig.Properties> {
    @Override
    @Property
    Properties properties();

    interface Properties extends ConnectorPluginProperties {
    }
  }

  public static class SampleFetcher implements ContentFetcher {
    private final ProcessorRunner runner;

    @Inject
    public SampleFetcher(ProcessorRunner runner) {
      this.runner = runner;
    }

    @Override
    public FetchResult fetch(FetchContext ctx) {
      // The runner receives the whole context along with its input, and its FetchResult is
      // returned unchanged.
      return runner.process(ctx, ctx.getFetchInput());
    }
  }

  @Override
  public ConnectorPlugin get() {
    // ItemProcessor sits in the nested subpackage and the test still gets its document, so the
    // package given here must also cover subpackages.
    Module module = new ProcessorModule(SamplePlugin.class.getPackageName());
    return ConnectorPlugin.builder(SampleConfig.class)
        .withFetcher("content", SampleFetcher.class, module)
        .build();
  }
}
