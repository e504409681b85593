/*
 * Binds the shared immutable-collection adapter to ImmutableMap. JSON objects are read as a
 * LinkedHashMap, so entry order survives the copy made by ImmutableMap.copyOf, and newCreator
 * exposes this as a JsonDeserializer.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableMapTypeAdapterFactory extends ImmutableTypeAdapterFactory<ImmutableMap<?, ?>, Map<?, ?>> {

  public ImmutableMapTypeAdapterFactory() {
    super(ImmutableMap.class, LinkedHashMap.class, ImmutableMap::copyOf, LinkedHashMap::new);
  }

  public static JsonDeserializer<ImmutableMap<?, ?>> newCreator() {
    return new ImmutableMapTypeAdapterFactory().creator();
  }
}
