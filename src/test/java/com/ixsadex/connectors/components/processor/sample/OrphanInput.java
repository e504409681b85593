/*
 * A typed input with the fixed id "orphan" and no fields; the framework test expects an error for
 * it.
 */
package com.ixsadex.connectors.components.processor.sample;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/** No processor takes this input. */
public class OrphanInput implements GsonModel.TypedInput {
  @Override
  public String inputId() {
    return "orphan";
  }
}
