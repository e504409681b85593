package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Metadata keys are the model's field names as they are, so the same Gson reads back what it
 * wrote.
 */
public class LWFieldNamingStrategy implements FieldNamingStrategy {

  @Override
  public String translateName(Field f) {
    return f.getName();
  }
}
