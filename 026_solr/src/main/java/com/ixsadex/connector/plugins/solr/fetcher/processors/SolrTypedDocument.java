/*
 * Adapts one Solr result document, together with the query input that returned it, to the typed
 * document model. The id comes from the "id" field, and the parent id comes from the input. Fields
 * are copied with _version_ moved to another name. Metadata records the collection, cursor mark
 * and batch size of the producing query.
 */
package com.ixsadex.connector.plugins.solr.fetcher.processors;

import com.ixsadex.connector.plugins.solr.inputs.SolrQueryInput;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.solr.common.SolrDocument;

/**
 * Wrapper to adapt SolrDocument to TypedDocument interface.
 */
public class SolrTypedDocument implements TypedDocument {
  private final SolrDocument document;
  private final SolrQueryInput input;

  public SolrTypedDocument(SolrDocument document, SolrQueryInput input) {
    this.document = document;
    this.input = input;
  }

  @Override
  public String getId() {
    // The fallback ModelGenerator.randomId() is evaluated on every call, even when "id" is
    // present. A document without "id" can therefore get a different id on each call.
    return Objects.toString(document.getFieldValue("id"), ModelGenerator.randomId());
  }

  @Override
  public String parentId() {
    return input.inputId();
  }

  @Override
  public Consumer<MapBuilder> fields() {
    // Copy SolrDocument fields into a map, storing _version_ under a separate field
    Map<String, Object> cleanFields = new HashMap<>();
    // Fields are copied into the map when fields() is called, not when the returned consumer runs.
    document.forEach((fieldName, fieldValue) -> {
      if ("_version_".equals(fieldName)) {
        // The original _version_ key is not copied, so the merged map never contains it.
        cleanFields.put("external_version_s", fieldValue.toString());
      } else {
        cleanFields.put(fieldName, fieldValue);
      }
    });
    return mapBuilder -> mapBuilder.merge(cleanFields);
  }

  @Override
  public Consumer<MapBuilder> metadata() {
    return mapBuilder -> {
      mapBuilder.setString("source_collection", input.collection());
      // On the first page this is "*", as set by InitialProcessor.
      mapBuilder.setString("query_cursor", input.cursorMark());
      mapBuilder.setInteger("batch_size", input.batchSize());
    };
  }
}
