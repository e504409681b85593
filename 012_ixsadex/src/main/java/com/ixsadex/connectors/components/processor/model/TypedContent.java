package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A document with content whose stream is read only when the supplier is called.
 */
public interface TypedContent extends Identifiable {

    /**
     * Metadata for this Document
     *
     * @return metadata
     */
    Consumer<MapBuilder> metadata();

    /**
     * Item Fields for this Document, none by default
     *
     * @return fields
     */
    default Consumer<MapBuilder> fields() {
        // Adds nothing to the builder.
        return m -> {
        };
    }

    // Relation
    // ------------

    String parentId();

    /**
     * @return ACLs to associated to Document
     */
    default List<String> acls() {
        // Means no ACLs; the returned list is immutable.
        return Collections.emptyList();
    }

    /**
     * @return ACLs denied access to the Document, none by default
     */
    default List<String> denyAcls() {
        return Collections.emptyList();
    }

    /**
     * Supplier for getting the content input stream on demand.
     *
     * @return get content input stream
     */
    Supplier<InputStream> getInputStreamSupplier();
}
