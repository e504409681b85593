package com.ixsadex.connectors.components.processors;

import com.ixsadex.connectors.components.processor.model.GsonModel;

/**
 * The input of the first fetch of a crawl, which carries no id.
 */
public class InitialInput implements GsonModel.TypedInput {

  public static final String INITIAL_ID = "initial";

  @Override
  public String inputId() {
    return INITIAL_ID;
  }

  @Override
  public String toString() {
    return "InitialInput";
  }
}
