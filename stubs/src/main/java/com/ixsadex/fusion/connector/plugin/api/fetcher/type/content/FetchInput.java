// Stand-in for the connector host's plugin API: the item a fetch call is asked to work on.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FetchInput {

  private final String id;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;

  private FetchInput(Builder b) {
    this.id = b.id;
    this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(b.metadata));
    this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(b.fields));
  }

  /** The item id, null for the first (seed) call of a crawl. */
  public String getId() {
    return id;
  }

  public boolean hasId() {
    return id != null;
  }

  /** Never null; empty when the item has none. */
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /** Never null; empty when the item has none. */
  public Map<String, Object> getFields() {
    return fields;
  }

  @Override
  public String toString() {
    return "FetchInput{id=" + id + ", metadata=" + metadata + ", fields=" + fields + "}";
  }

  public static class Builder {
    private final String id;
    private Map<String, Object> metadata = Map.of();
    private Map<String, Object> fields = Map.of();

    public Builder(String id) {
      this.id = id;
    }

    public Builder metadata(Map<String, Object> metadata) {
      this.metadata = metadata == null ? Map.of() : metadata;
      return this;
    }

    public Builder fields(Map<String, Object> fields) {
      this.fields = fields == null ? Map.of() : fields;
      return this;
    }

    public FetchInput build() {
      return new FetchInput(this);
    }
  }
}
