package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A document described only by metadata, fields and ACLs, without a content stream.
 */
public interface TypedDocument extends Identifiable {

    /**
     * Metadata for this Document
     * @return metadata
     */
    Consumer<MapBuilder> metadata();

    /**
     * Item Fields for this Document, none by default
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
}
