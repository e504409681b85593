/*
 * Collects values for streamed content through chained setters and builds an anonymous
 * TypedInputStreamContent from a snapshot of them. Acls default to an empty list, and fields and
 * metadata to consumers that write nothing. The id, parent id, stream and content type stay null
 * unless they are set.
 */
package com.ixsadex.connectors.components.processor.model.builder;

import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Builds content whose resource name is its id.
 */
public class TypedInputStreamContentBuilder {

  private String id;
  private String parentId;
  /**
   * Kept nullable here, and build wraps it in an Optional, so an unset type becomes
   * Optional.empty.
   */
  private String contentType;
  /**
   * The stream is handed over as it is: the builder neither opens nor closes it, and every item
   * built from this builder returns the same instance.
   */
  private InputStream inputStream;
  private List<String> acls = Collections.emptyList();
  private Consumer<MapBuilder> fields = m -> {
  };
  private Consumer<MapBuilder> metadata = m -> {
  };

  public static TypedInputStreamContentBuilder builder() {
    return new TypedInputStreamContentBuilder();
  }

  public TypedInputStreamContentBuilder id(String id) {
    this.id = id;
    return this;
  }

  public TypedInputStreamContentBuilder parentId(String parentId) {
    this.parentId = parentId;
    return this;
  }

  public TypedInputStreamContentBuilder contentType(String contentType) {
    this.contentType = contentType;
    return this;
  }

  public TypedInputStreamContentBuilder inputStream(InputStream inputStream) {
    this.inputStream = inputStream;
    return this;
  }

  public TypedInputStreamContentBuilder acls(List<String> acls) {
    this.acls = acls;
    return this;
  }

  public TypedInputStreamContentBuilder fields(Consumer<MapBuilder> fields) {
    this.fields = fields;
    return this;
  }

  public TypedInputStreamContentBuilder metadata(Consumer<MapBuilder> metadata) {
    this.metadata = metadata;
    return this;
  }

  public TypedInputStreamContent build() {
    // A snapshot of the builder's fields, so setters called after build do not change an item
    // already built. The acl list and the stream are shared, not copied.
    String id = this.id;
    String parentId = this.parentId;
    Optional<String> contentType = Optional.ofNullable(this.contentType);
    InputStream inputStream = this.inputStream;
    List<String> acls = this.acls;
    Consumer<MapBuilder> fields = this.fields;
    Consumer<MapBuilder> metadata = this.metadata;
    return new TypedInputStreamContent() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String parentId() {
        return parentId;
      }

      @Override
      public InputStream getInputStream() {
        return inputStream;
      }

      @Override
      public String resourceName() {
        // The resource name is the id itself, so an id of docs/a.pdf gives the resource name
        // docs/a.pdf, and there is no setter of its own.
        return id;
      }

      @Override
      public Optional<String> contentType() {
        return contentType;
      }

      @Override
      public List<String> acls() {
        return acls;
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return fields;
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return metadata;
      }
    };
  }
}
