/*
 * Turns one fetched row into an indexed document. The row's columns are copied into a new map, and
 * the nested-query resolver adds list-valued fields looked up by the row's id and column names.
 * The merged map is emitted as the document's fields, together with the row's parent id and id. A
 * JdbcException from the resolver emits an error for the row instead of a document.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.nestedquery.NestedQueryResolver;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.input.RowInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.gson.MapBuilderHelper;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor class to handle the document mapping and add nested queries if any
 */
public class RowProcessor extends Processor<RowInput> {

    private static final Logger logger = LoggerFactory.getLogger(RowProcessor.class);

    private final NestedQueryResolver nestedQueryResolver;

    @Inject
    public RowProcessor(final NestedQueryResolver nestedQueryResolver) {
        this.nestedQueryResolver = nestedQueryResolver;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, RowInput input) {

        try {
            logger.info("Processing row with ID [{}]", input.inputId());

            // The copy leaves the row input's own map unchanged when the nested results are added.
            final Map<String, Object> document = new HashMap<>();
            document.putAll(input.document());

            final Map<String, List<Object>> response =
                    nestedQueryResolver
                            .getNestedQueries(input.inputId(), input.document().keySet());

            // A nested result whose key matches a column name replaces that column's value,
            // because put overwrites the existing entry.
            response.forEach(document::put);

            // The document is supplied lazily. Its fields come from the merged map, and its
            // metadata is always empty.
            ctx.emitDocument(() -> new TypedDocument() {
                @Override
                public Consumer<MapBuilder> metadata() {
                    return MapBuilderHelper.toMapBuilder(Collections.emptyMap());
                }

                @Override
                public Consumer<MapBuilder> fields() {
                    return MapBuilderHelper.toMapBuilder(document);
                }

                @Override
                public String parentId() {
                    // The parent id is the page input's id, set in PageProcessor, which links the
                    // row to the page that produced it.
                    return input.parentId();
                }

                @Override
                public String getId() {
                    // The id is the row's primary-key value, or a random id when that column is
                    // absent, as set in PageProcessor.
                    return input.inputId();
                }
            });

        } catch (final JdbcException e) {
            // Only JdbcException is caught. The row gets an error entry, and the result below is
            // still returned.
            logger.error("Error while getting nested queries", e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }

}
