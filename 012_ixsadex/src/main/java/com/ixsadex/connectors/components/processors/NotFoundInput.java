package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * An input whose type could not be read from its metadata; error tells why.
 */
@Builder
@Value
@Accessors(fluent = true)
public class NotFoundInput implements GsonModel.TypedInput {

  String inputId;
  String error;
}
