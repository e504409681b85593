// Stand-in for the connector host's schema API: builds a model by setting properties through their getters.
package com.ixsadex.fusion.schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public final class Builder<T> {

  private final Class<T> type;
  private final Map<String, Object> data = new LinkedHashMap<>();

  private Builder(Class<T> type) {
    this.type = type;
  }

  public static <T> Builder<T> create(Class<T> type) {
    return new Builder<>(type);
  }

  /** The getter is a method reference such as {@code X::name}; it names the property to set. */
  public <V> Builder<T> set(Function<T, V> getter, V value) {
    data.put(ModelProxy.propertyName(type, getter), value instanceof Model m ? m._data() : value);
    return this;
  }

  public T get() {
    return ModelProxy.create(type, new LinkedHashMap<>(data));
  }
}
