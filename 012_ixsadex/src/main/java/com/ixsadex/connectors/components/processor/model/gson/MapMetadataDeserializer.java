/*
 * Converts a JSON object recursively into LinkedHashMap, ArrayList, Boolean, Long, Double and
 * String values. Entry order follows the JSON, and JSON null becomes a null value. The top level
 * must be an object, since getAsJsonObject throws IllegalStateException for anything else.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object as plain Java values: whole numbers as Long, other numbers as Double, objects
 * as maps and arrays as lists.
 */
public class MapMetadataDeserializer implements JsonDeserializer<Map<String, Object>> {

  public static MapMetadataDeserializer create() {
    return new MapMetadataDeserializer();
  }

  @Override
  public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    return toMap(json.getAsJsonObject());
  }

  private static Map<String, Object> toMap(JsonObject object) {
    Map<String, Object> map = new LinkedHashMap<>();
    object.entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
    return map;
  }

  private static Object toValue(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return null;
    }
    if (element.isJsonObject()) {
      return toMap(element.getAsJsonObject());
    }
    if (element.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      for (JsonElement e : (JsonArray) element) {
        list.add(toValue(e));
      }
      return list;
    }
    JsonPrimitive primitive = element.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    if (primitive.isNumber()) {
      BigDecimal number = primitive.getAsBigDecimal();
      // Whole-valued numbers become Long. For example, 3.0 strips to 3 with scale 0 and 1E+2 has
      // scale -2, giving 3 and 100, while 2.5 keeps scale 1 and becomes the Double 2.5.
      return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
    }
    return primitive.getAsString();
  }
}
