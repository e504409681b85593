package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves out of item fields the model fields that carry Gson's {@link com.google.gson.annotations.Expose}
 * with serialize = false; metadata keeps them.
 */
public class AnnotationExclusionStrategy implements ExclusionStrategy {

  @Override
  public boolean shouldSkipField(FieldAttributes f) {
    com.google.gson.annotations.Expose expose = f.getAnnotation(com.google.gson.annotations.Expose.class);
    return expose != null && !expose.serialize();
  }

  @Override
  public boolean shouldSkipClass(Class<?> clazz) {
    return false;
  }
}
