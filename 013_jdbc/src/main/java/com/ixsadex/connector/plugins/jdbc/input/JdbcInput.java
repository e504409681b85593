package com.ixsadex.connector.plugins.jdbc.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface JdbcInput extends GsonModel.TypedInput {

  /** If the JdbcInput has a parent this is the id to use. */
  String parentId();

  /** The candidate that hands this input back to the fetcher. */
  TypedCandidate toCandidate();

  /**
   * Create a {@link TypedCandidate} from the provided {@link JdbcInput}.
   *
   * @param input the input used to create the {@link TypedCandidate}
   * @return the {@link TypedCandidate} using the {@link JdbcInput} properties.
   */
  default TypedCandidate toCandidate(JdbcInput input, boolean isTransient) {
    return new TypedCandidate() {
      @Override
      public String getId() {
        // Accessors are called each time the candidate is read, not copied when it is created.
        return input.inputId();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public boolean isTransient() {
        return isTransient;
      }
    };
  }
}
