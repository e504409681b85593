/*
 * Static helpers that turn the user metadata of an S3 head-object response into a flat map with
 * camelCase keys. buildMetadata round-trips the SDK response metadata through Gson into nested
 * maps. flatMap then expands nested maps into joined keys, and formatKey rewrites each key.
 */
package com.ixsadex.connector.plugins.s3.response;

import com.google.common.base.CaseFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MetadataHelper {

  private MetadataHelper() {
  }

  private static final Gson gson = new GsonBuilder().create();

  /**
   * Serialises to JSON and back, so any object becomes nested maps; under Gson defaults, numbers
   * come back as Double.
   */
  private static Map<String, Object> toMap(Object o) {
    //noinspection unchecked
    return (Map<String, Object>) gson.fromJson(gson.toJson(o), Map.class);
  }

  /**
   * Reads the additional metadata found in the response metadata under the `metadata` key.
   * <p>
   * Nested properties are flattened into single keys.
   */
  public static Map<String, Object> buildMetadata(ObjectMetadata metadata) {
    Map<String, Object> responseMetadata = toMap(metadata.response.responseMetadata());

    // A missing key or a non-map value yields an empty immutable map.
    if (responseMetadata.containsKey("metadata") && responseMetadata.get("metadata") instanceof Map) {
      //noinspection unchecked
      return flatMap((Map<String, Object>) responseMetadata.get("metadata"));
    }

    return Collections.emptyMap();
  }

  /**
   * Collectors.toMap throws IllegalStateException when two keys format alike, for example "a_b"
   * and nested a -> {b}, both "aB". It throws NullPointerException on a top-level null value.
   */
  public static Map<String, Object> flatMap(Map<String, Object> additionalFields) {
    return additionalFields.entrySet().stream()
        .flatMap(MetadataHelper::flatEntry)
        .collect(Collectors.toMap(e -> formatKey(e.getKey()), Map.Entry::getValue));
  }

  /**
   * Example: x -> {y -> {z -> 1}} becomes x_y -> {z -> 1}, then x_y_z -> 1; nested null values are
   * dropped and empty nested maps yield nothing.
   */
  private static Stream<Map.Entry<String, Object>> flatEntry(Map.Entry<String, Object> entry) {

    if (entry.getValue() instanceof Map) {

      //noinspection unchecked
      Map<String, Object> value = ((Map<String, Object>) entry.getValue()).entrySet().stream()
          .filter(e -> e.getValue() != null)
          .collect(Collectors.toMap(
              e -> entry.getKey() + "_" + e.getKey(),
              Map.Entry::getValue));

      return value.entrySet().stream().flatMap(MetadataHelper::flatEntry);
    }

    return Stream.of(entry);
  }

  /**
   * Spaces and dollar signs are stripped first, then lower_underscore becomes lowerCamel, so
   * "content_type" turns into "contentType".
   */
  private static String formatKey(String key) {
    key = cleanKey(key);
    return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key);
  }

  private static String cleanKey(String key) {
    return key.replace(" ", "").replace("$", "");
  }
}
