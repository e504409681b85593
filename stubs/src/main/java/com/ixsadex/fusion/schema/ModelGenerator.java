// Stand-in for the connector host's schema API: makes model instances from key/value data.
package com.ixsadex.fusion.schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ModelGenerator {

  private ModelGenerator() {
  }

  public static String randomId() {
    return UUID.randomUUID().toString();
  }

  /** A model over a copy of the values: key = method name; defaults from the schema annotations. */
  public static <T extends Model> T generate(Class<T> type, Map<String, ?> values) {
    return ModelProxy.create(type, new LinkedHashMap<>(values));
  }
}
