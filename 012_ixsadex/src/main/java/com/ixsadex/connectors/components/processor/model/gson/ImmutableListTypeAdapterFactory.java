package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableList;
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
import java.util.ArrayList;

/**
 * Reads an ImmutableList field through Gson's adapter for ArrayList and copies the result; writes it
 * as a plain List.
 */
public class ImmutableListTypeAdapterFactory implements TypeAdapterFactory {

  /**
   * For a raw ImmutableList with no type arguments.
   */
  public static JsonDeserializer<ImmutableList<?>> newCreator() {
    return (json, type, context) -> ImmutableList.copyOf((ArrayList<?>) context.deserialize(json, ArrayList.class));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (!ImmutableList.class.isAssignableFrom(type.getRawType())) {
      return null;
    }
    Type[] arguments = type.getType() instanceof ParameterizedType
        ? ((ParameterizedType) type.getType()).getActualTypeArguments()
        : new Type[] {Object.class};
    TypeAdapter<ArrayList<?>> delegate =
        (TypeAdapter<ArrayList<?>>) gson.getAdapter(TypeToken.getParameterized(ArrayList.class, arguments));
    return (TypeAdapter<T>) new TypeAdapter<ImmutableList<?>>() {
      @Override
      public void write(JsonWriter out, ImmutableList<?> value) throws IOException {
        delegate.write(out, value == null ? null : new ArrayList<>(value));
      }

      @Override
      public ImmutableList<?> read(JsonReader in) throws IOException {
        ArrayList<?> value = delegate.read(in);
        return value == null ? null : ImmutableList.copyOf(value);
      }
    };
  }
}
