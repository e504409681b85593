/*
 * Binds the shared immutable-collection adapter to ImmutableSet. JSON arrays are read as a
 * LinkedHashSet, so order survives and duplicates collapse, then ImmutableSet.copyOf copies it,
 * and newCreator exposes this as a JsonDeserializer.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonDeserializer;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ImmutableSetTypeAdapterFactory extends ImmutableTypeAdapterFactory<ImmutableSet<?>, Collection<?>> {

  public ImmutableSetTypeAdapterFactory() {
    super(ImmutableSet.class, LinkedHashSet.class, ImmutableSet::copyOf, LinkedHashSet::new);
  }

  public static JsonDeserializer<ImmutableSet<?>> newCreator() {
    return new ImmutableSetTypeAdapterFactory().creator();
  }
}
