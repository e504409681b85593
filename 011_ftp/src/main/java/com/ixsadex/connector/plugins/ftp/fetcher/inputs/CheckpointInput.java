/*
 * Keeps one checkpoint per server and gives the host two views of it. toCheckpoint wraps it as a
 * "content" checkpoint whose metadata is this input. toInitialCandidate builds a transient
 * candidate from a fresh initial input, so a resumed crawl starts over from the top. The builder
 * derives the id from the server url, so the same server yields the same checkpoint id.
 */
package com.ixsadex.connector.plugins.ftp.fetcher.inputs;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * The checkpoint of a crawl of one server. The host hands it back on the next crawl, and it then
 * restarts the crawl from the initial input.
 */
@Builder
@Value
@Accessors(fluent = true)
public class CheckpointInput implements FTPInput {

  @NonNull String inputId;
  @NonNull String parentId;
  @NonNull String serverUrl;

  public TypedCheckpoint toCheckpoint() {
    return new TypedCheckpoint() {

      @Override
      public String getId() {
        return inputId;
      }

      @Override
      public String parentId() {
        // The checkpoint reports no parent, even though the builder sets the parentId field to
        // "checkpoint".
        return null;
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return CheckpointInput.this.toItemMetadata();
      }
    };
  }

  public TypedCandidate toInitialCandidate() {
    // A new initial input is made on each call, and the candidate takes its id and metadata from
    // it, not from this checkpoint.
    final InitialInput initialInput = new InitialInput();
    return new TypedCandidate() {

      @Override
      public String getId() {
        return initialInput.inputId();
      }

      @Override
      public String parentId() {
        return "";
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return initialInput.toItemMetadata();
      }

      @Override
      public boolean isTransient() {
        // Transient, so the host does not keep this restart candidate.
        return true;
      }
    };
  }

  public static class CheckpointInputBuilder {
    // one checkpoint per server
    public CheckpointInput build() {
      inputId("checkpoint-" + serverUrl);
      parentId("checkpoint");
      return new CheckpointInput(inputId, parentId, serverUrl);
    }
  }
}
