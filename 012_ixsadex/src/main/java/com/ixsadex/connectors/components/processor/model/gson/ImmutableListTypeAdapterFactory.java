/*
 * Binds the shared immutable-collection adapter to ImmutableList. JSON arrays are read as an
 * ArrayList, which ImmutableList.copyOf then copies, and newCreator exposes the same conversion as
 * a JsonDeserializer.
 */
package com.ixsadex.connectors.components.processor.model.gson;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonDeserializer;

import java.util.ArrayList;
import java.util.Collection;

public class ImmutableListTypeAdapterFactory extends ImmutableTypeAdapterFactory<ImmutableList<?>, Collection<?>> {

  public ImmutableListTypeAdapterFactory() {
    super(ImmutableList.class, ArrayList.class, ImmutableList::copyOf, ArrayList::new);
  }

  public static JsonDeserializer<ImmutableList<?>> newCreator() {
    return new ImmutableListTypeAdapterFactory().creator();
  }
}
