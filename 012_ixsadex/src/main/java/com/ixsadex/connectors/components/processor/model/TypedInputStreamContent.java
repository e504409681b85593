/*
 * Describes streamed content for the host. Implementors must supply the id, parent id, metadata,
 * stream, resource name and content type, while fields default to writing nothing and acls to an
 * empty list.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A document whose content stream is already open.
 */
public interface TypedInputStreamContent extends Identifiable {

  Consumer<MapBuilder> metadata();

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }

  String parentId();

  default List<String> acls() {
    return Collections.emptyList();
  }

  InputStream getInputStream();

  String resourceName();

  Optional<String> contentType();
}
