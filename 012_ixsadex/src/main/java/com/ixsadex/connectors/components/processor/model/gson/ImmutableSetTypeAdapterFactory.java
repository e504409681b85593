package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableSet;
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
import java.util.LinkedHashSet;

/**
 * Reads an ImmutableSet field through Gson's adapter for LinkedHashSet and copies the result; writes it
 * as a plain Set.
 */
public class ImmutableSetTypeAdapterFactory implements TypeAdapterFactory {

  /**
   * For a raw ImmutableSet with no type arguments.
   */
  public static JsonDeserializer<ImmutableSet<?>> newCreator() {
    return (json, type, context) -> ImmutableSet.copyOf((LinkedHashSet<?>) context.deserialize(json, LinkedHashSet.class));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (!ImmutableSet.class.isAssignableFrom(type.getRawType())) {
      return null;
    }
    Type[] arguments = type.getType() instanceof ParameterizedType
        ? ((ParameterizedType) type.getType()).getActualTypeArguments()
        : new Type[] {Object.class};
    TypeAdapter<LinkedHashSet<?>> delegate =
        (TypeAdapter<LinkedHashSet<?>>) gson.getAdapter(TypeToken.getParameterized(LinkedHashSet.class, arguments));
    return (TypeAdapter<T>) new TypeAdapter<ImmutableSet<?>>() {
      @Override
      public void write(JsonWriter out, ImmutableSet<?> value) throws IOException {
        delegate.write(out, value == null ? null : new LinkedHashSet<>(value));
      }

      @Override
      public ImmutableSet<?> read(JsonReader in) throws IOException {
        LinkedHashSet<?> value = delegate.read(in);
        return value == null ? null : ImmutableSet.copyOf(value);
      }
    };
  }
}
