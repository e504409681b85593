package com.ixsadex.connector.plugins.jdbc.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.Client;
import com.ixsadex.connector.plugins.jdbc.client.iterator.JdbcIterator;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.input.CheckpointInput;
import com.ixsadex.connector.plugins.jdbc.input.JdbcQuery;
import com.ixsadex.connector.plugins.jdbc.input.PageInput;
import com.ixsadex.connector.plugins.jdbc.input.RowInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor class to handle the result of the query execution
 */
public class PageProcessor extends Processor<PageInput> {

    private static final Logger logger = LoggerFactory.getLogger(PageProcessor.class);
    /**
     * This format produces the value substituted for ${last_index_time}. It carries no zone or
     * offset.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Client client;
    private final JdbcConfig.Properties properties;

    @Inject
    public PageProcessor(final Client client, final JdbcConfig config) {
        this.client = client;
        this.properties = config.properties();
    }

    @Override
    public FetchResult process(TypedEmitter ctx, PageInput input) {

        logger.info("Processing page with offset [{}]", input.offset());

        final JdbcQuery query = JdbcQuery.builder()
                .query(input.query())
                .limit(properties.batchSize())
                .offset(input.offset())
                .build();

        // Try-with-resources closes the iterator even when emitting a row fails.
        try (final JdbcIterator iterator = client.executeQuery(query)) {
            iterator.forEachRemaining(document -> {

                // A row without the primary key column gets a generated ID in place of a value
                // from the database.
                final RowInput row = RowInput
                        .builder()
                        .inputId(String.valueOf(document
                                .getOrDefault(properties.primaryKey(), ModelGenerator.randomId())))
                        .parentId(input.inputId())
                        .strayContentDeletionEnabled(properties.strayContentDeletionEnabled())
                        .document(document)
                        .build();

                ctx.emitCandidate(row::toCandidate);

            });

            // A full page means more rows may follow, so the next page is queued. For example, a
            // batch size of 500 at offset 1000 queues offset 1500. A short or empty page ends
            // paging with a checkpoint. When the row count is an exact multiple of the batch size,
            // one extra empty page is fetched first. A query without ${offset} would return the
            // same rows again, so it has one page only.
            if (iterator.getTotalCount() == properties.batchSize().intValue()
                    && input.query().contains(JdbcQuery.OFFSET_VAR)) {
                final PageInput pageInput = PageInput.builder()
                        .query(input.query())
                        .offset(input.offset() + properties.batchSize().intValue())
                        .parentId(input.parentId())
                        .created(input.created())
                        .build();

                ctx.emitCandidate(pageInput::toCandidate);

            } else {
                // The timestamp taken when the crawl's first page was queued becomes
                // ${last_index_time} for the next delta query, so a row changed while the pages
                // were read is read again.
                final CheckpointInput checkpoint = CheckpointInput.builder()
                        .created(input.created())
                        .build();

                ctx.emitCheckpoint(checkpoint::toCheckpoint);
            }

        } catch (final Exception e) {
            // Any failure, including one while closing the iterator, is reported against this
            // page. A failure before the branch above emits neither a next page nor a checkpoint.
            logger.error("Error while iterating results", e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }

    /*
     * This is the basis of the last updated date. It is used for subsequent calls to the
     * database
     */
    public static String getCurrentTimestamp() {
        // This uses the system default time zone.
        return ZonedDateTime.now().format(DATE_FORMATTER);
    }

}
