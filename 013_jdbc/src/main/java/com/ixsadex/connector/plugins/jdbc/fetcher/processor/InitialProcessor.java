package com.ixsadex.connector.plugins.jdbc.fetcher.processor;

import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.input.PageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

/**
 * Processor to handle the initial versions and queuing the query execution
 */
public class InitialProcessor extends Processor<InitialInput> {

    private final JdbcConfig.Properties properties;

    @Inject
    public InitialProcessor(final JdbcConfig config) {
        this.properties = config.properties();
    }

    @Override
    public FetchResult process(TypedEmitter ctx, InitialInput input) {

        // The first page of a crawl runs the full query from offset 0 under "root". PageProcessor
        // then queues any further pages. The crawl's time is taken before any row is read.
        PageInput pageInput = PageInput.builder()
                .query(properties.query())
                .offset(0)
                .parentId("root")
                .created(PageProcessor.getCurrentTimestamp())
                .build();

        ctx.emitCandidate(pageInput::toCandidate);
        return ctx.newResult();
    }

}
