/*
 * Starts the next crawl pass after a checkpoint. It picks the query to run, substitutes the
 * checkpoint's time into the delta query when one is configured, and queues a first page at offset
 * 0 under the root parent. PageProcessor then pages through the results and emits the next
 * checkpoint.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher.processor;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.input.CheckpointInput;
import com.ixsadex.connector.plugins.jdbc.input.PageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

/**
 * Processor to handle the checkpoint result
 */
public class CheckpointProcessor extends Processor<CheckpointInput> {

    /**
     * Placeholder in the delta query. It is replaced by the checkpoint's created time, which
     * PageProcessor formats as yyyy-MM-dd HH:mm:ss.SSS.
     */
    public static final String LAST_INDEX_TIME_VAR = "${last_index_time}";
    private final JdbcConfig.Properties properties;

    @Inject
    public CheckpointProcessor(final JdbcConfig config) {
        this.properties = config.properties();
    }

    @Override
    public FetchResult process(TypedEmitter ctx, CheckpointInput input) {

        String query = properties.query();

        // A null or empty delta query falls back to the full query. Otherwise every occurrence of
        // the placeholder is replaced, so "updated > '${last_index_time}'" gets the stored
        // timestamp inside the quotes.
        if (!Strings.isNullOrEmpty(properties.deltaQuery())) {
            query = properties.deltaQuery().replace(LAST_INDEX_TIME_VAR, input.created());
        }

        // A new timestamp is taken now, before any row of this pass is read, and becomes the time
        // of the checkpoint that ends the pass.
        PageInput pageInput = PageInput.builder()
                .query(query)
                .offset(0)
                .parentId("root")
                .created(PageProcessor.getCurrentTimestamp())
                .build();

        ctx.emitCandidate(pageInput::toCandidate);
        return ctx.newResult();
    }

}
