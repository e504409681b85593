package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Reads an ImmutableMap field through Gson's adapter for LinkedHashMap and copies the result; writes it
 * as a plain Map.
 */
public class ImmutableMapTypeAdapterFactory implements TypeAdapterFactory {

  /**
   * For a raw ImmutableMap with no type arguments.
   */
  public static JsonDeserializer<ImmutableMap<?, ?>> newCreator() {
    return (json, type, context) -> ImmutableMap.copyOf((LinkedHashMap<?, ?>) context.deserialize(json, LinkedHashMap.class));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (!ImmutableMap.class.isAssignableFrom(type.getRawType())) {
      return null;
    }
    Type[] arguments = type.getType() instanceof ParameterizedType
        ? ((ParameterizedType) type.getType()).getActualTypeArguments()
        : new Type[] {Object.class, Object.class};
    TypeAdapter<LinkedHashMap<?, ?>> delegate =
        (TypeAdapter<LinkedHashMap<?, ?>>) gson.getAdapter(TypeToken.getParameterized(LinkedHashMap.class, arguments));
    return (TypeAdapter<T>) new TypeAdapter<ImmutableMap<?, ?>>() {
      @Override
      public void write(JsonWriter out, ImmutableMap<?, ?> value) throws IOException {
        delegate.write(out, value == null ? null : new LinkedHashMap<>(value));
      }

      @Override
      public ImmutableMap<?, ?> read(JsonReader in) throws IOException {
        LinkedHashMap<?, ?> value = delegate.read(in);
        return value == null ? null : ImmutableMap.copyOf(value);
      }
    };
  }
}
