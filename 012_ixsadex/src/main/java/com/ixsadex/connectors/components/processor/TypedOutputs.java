/*
 * Wraps an input with a message or a condition set as anonymous TypedError and TypedSkip values.
 * Their id is the input's inputId, called again on each getId call rather than copied, and the
 * condition set is returned as given.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedSkip;

import java.util.Set;

/**
 * Error and skip items for an input, keyed by the input's id.
 */
final class TypedOutputs {

  private TypedOutputs() {
  }

  static TypedError emittedError(GsonModel.TypedInput input, String error) {
    return new TypedError() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public String error() {
        return error;
      }
    };
  }

  static TypedSkip emittedSkip(GsonModel.TypedInput input, Set<String> conditions) {
    return new TypedSkip() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public Set<String> conditions() {
        return conditions;
      }
    };
  }
}
