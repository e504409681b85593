/*
 * Common shape shared by the storage, bucket and blob inputs, where each supplies an id and a
 * parent id. toCandidate wraps an input as a TypedCandidate aimed at the "content" phase.
 */
package com.ixsadex.connector.plugins.gcs.inputs;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface GCSInput extends GsonModel.TypedInput
{
  default TypedCandidate toCandidate()
  {
    return toCandidate(this);
  }

  String parentId();

  default TypedCandidate toCandidate(GCSInput input)
  {
    // The anonymous candidate keeps a reference to the input and reads its id, parent id and
    // metadata on each call rather than copying them. It always reports itself as not transient.
    return new TypedCandidate()
    {
      @Override
      public String getId()
      {
        return input.inputId();
      }

      @Override
      public String parentId()
      {
        return input.parentId();
      }

      @Override
      public String targetPhase()
      {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata()
      {
        return input.toItemMetadata();
      }

      @Override
      public boolean isTransient()
      {
        return false;
      }
    };
  }
}
