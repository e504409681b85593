/*
 * Collects document values through chained setters and builds an anonymous TypedDocument. Acls
 * default to an empty list, and fields and metadata default to consumers that write nothing. The
 * id and parent id stay null unless they are set, and build accepts them as null.
 */
package com.ixsadex.connectors.components.processor.model.builder;

import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class TypedDocumentBuilder {

  private String id;
  private String parentId;
  /**
   * A shared immutable empty list, so a caller that wants acls passes its own list rather than
   * adding to this one.
   */
  private List<String> acls = Collections.emptyList();
  private Consumer<MapBuilder> fields = m -> {
  };
  private Consumer<MapBuilder> metadata = m -> {
  };

  public static TypedDocumentBuilder builder() {
    return new TypedDocumentBuilder();
  }

  public TypedDocumentBuilder id(String id) {
    this.id = id;
    return this;
  }

  public TypedDocumentBuilder parentId(String parentId) {
    this.parentId = parentId;
    return this;
  }

  public TypedDocumentBuilder acls(List<String> acls) {
    this.acls = acls;
    return this;
  }

  public TypedDocumentBuilder fields(Consumer<MapBuilder> fields) {
    this.fields = fields;
    return this;
  }

  public TypedDocumentBuilder metadata(Consumer<MapBuilder> metadata) {
    this.metadata = metadata;
    return this;
  }

  public TypedDocument build() {
    // Copies each field into a local first, so the built document keeps the values as they were at
    // this call, and later setter calls on a reused builder do not change it. The acl list itself
    // is shared, not copied.
    String id = this.id;
    String parentId = this.parentId;
    List<String> acls = this.acls;
    Consumer<MapBuilder> fields = this.fields;
    Consumer<MapBuilder> metadata = this.metadata;
    return new TypedDocument() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String parentId() {
        return parentId;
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
