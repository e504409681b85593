/*
 * A Gson type adapter factory built from an immutable class, a mutable class and a copy function
 * in each direction. create answers only for types assignable to the immutable class. It fetches
 * Gson's own adapter for the mutable class with the same type arguments and copies values on read
 * and write. creator does the read conversion through a deserialization context instead.
 */
package com.ixsadex.connectors.components.processor.model.gson;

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
import java.util.Arrays;
import java.util.function.Function;

/**
 * Reads a Guava immutable collection through Gson's adapter for a mutable one of the same type
 * arguments, then copies it; writes it as the mutable one.
 */
abstract class ImmutableTypeAdapterFactory<I, M> implements TypeAdapterFactory {

  private final Class<?> immutableType;
  private final Class<?> mutableType;
  private final Function<M, I> copy;
  private final Function<I, M> mutableCopy;

  ImmutableTypeAdapterFactory(Class<?> immutableType, Class<?> mutableType, Function<M, I> copy,
      Function<I, M> mutableCopy) {
    this.immutableType = immutableType;
    this.mutableType = mutableType;
    this.copy = copy;
    this.mutableCopy = mutableCopy;
  }

  /**
   * Gson picks this over the factory for fields declared with the immutable type.
   */
  JsonDeserializer<I> creator() {
    return (json, type, context) -> copy.apply(context.deserialize(json, mutableType(type)));
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Returning null tells Gson this factory does not handle the type, so Gson asks the next
    // factory.
    if (!immutableType.isAssignableFrom(type.getRawType())) {
      return null;
    }
    TypeAdapter<M> delegate = (TypeAdapter<M>) gson.getAdapter(TypeToken.get(mutableType(type.getType())));
    return (TypeAdapter<T>) new TypeAdapter<I>() {
      @Override
      public void write(JsonWriter out, I value) throws IOException {
        // Null is written and read as null, without calling either copy function.
        delegate.write(out, value == null ? null : mutableCopy.apply(value));
      }

      @Override
      public I read(JsonReader in) throws IOException {
        M value = delegate.read(in);
        return value == null ? null : copy.apply(value);
      }
    };
  }

  private Type mutableType(Type type) {
    // A raw type has no arguments, so each type parameter of the mutable class becomes Object. For
    // example, raw ImmutableMap gives LinkedHashMap<Object, Object>, while ImmutableList<String>
    // gives ArrayList<String>.
    Type[] arguments = type instanceof ParameterizedType
        ? ((ParameterizedType) type).getActualTypeArguments()
        : new Type[mutableType.getTypeParameters().length];
    if (!(type instanceof ParameterizedType)) {
      Arrays.fill(arguments, Object.class);
    }
    return TypeToken.getParameterized(mutableType, arguments).getType();
  }
}
