/*
 * An immutable Lombok value with fluent accessors such as inputId(); its long, list and map fields
 * check that each kind of value survives serialisation into candidate metadata and back.
 */
package com.ixsadex.connectors.components.processor.sample;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.model.GsonModel;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class ItemInput implements GsonModel.TypedInput {
  String inputId;
  long size;
  ImmutableList<String> tags;
  ImmutableMap<String, Long> counts;
}
