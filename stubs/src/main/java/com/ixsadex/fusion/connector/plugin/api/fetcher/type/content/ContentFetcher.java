// Stand-in for the connector host's plugin API: a fetcher and the contexts the host calls it with.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.GraphAccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ContentFetcher {

  default StartResult start(StartContext ctx) {
    return ctx.newResult();
  }

  FetchResult fetch(FetchContext ctx);

  default StopResult stop(StopContext ctx) {
    return ctx.newResult();
  }

  interface StartContext {
    StartResult newResult();
  }

  interface StopContext {
    StopResult newResult();
  }

  /** What a fetch call works on, and the emitters of what it finds. */
  interface FetchContext {

    FetchInput getFetchInput();

    JobRunInfo getJobRunInfo();

    FetchResult newResult();

    Candidate.Emitter newCandidate(String id);

    Document.Emitter newDocument(String id);

    Content.Emitter newContent(String id, InputStream content);

    Content.Emitter newContent(String id, Supplier<InputStream> content);

    Delete.Emitter newDelete(String id);

    Skip.Emitter newSkip(String id);

    ErrorEmitter newError(String id);

    Checkpoint.Emitter newCheckpoint(String id);

    AccessControlBuilder newAccessControl(String id);

    GraphAccessControlBuilder newGraphAccessControl(String id);

    DeleteAccessControlItem.Emitter newDeleteAccessControlItem(String id);

    // The forms without an id act on the current input.

    default Document.Emitter newDocument() {
      return newDocument(getFetchInput().getId());
    }

    default Delete.Emitter newDelete() {
      return newDelete(getFetchInput().getId());
    }

    default Skip.Emitter newSkip() {
      return newSkip(getFetchInput().getId());
    }

    default ErrorEmitter newError(String id, String message) {
      return newError(id).withError(message);
    }

    default void emitCandidate(String id, Map<String, Object> fields, Map<String, Object> metadata, boolean isTransient) {
      newCandidate(id).withFields(fields).withMetadata(metadata).withTransient(isTransient).emit();
    }

    default void emitCheckpoint(String id, Map<String, Object> metadata) {
      newCheckpoint(id).withMetadata(metadata).emit();
    }

    default void emitContent(Supplier<InputStream> content, Map<String, Object> fields, Map<String, Object> metadata) {
      emitContent(getFetchInput().getId(), content, fields, metadata);
    }

    default void emitContent(String id, Supplier<InputStream> content, Map<String, Object> fields, Map<String, Object> metadata) {
      newContent(id, content).withFields(fields).withMetadata(metadata).emit();
    }

    default void emitDocument(String id, Map<String, Object> fields) {
      newDocument(id).withFields(fields).emit();
    }

    default void emitDelete(Set<String> conditions) {
      emitDelete(getFetchInput().getId(), conditions);
    }

    default void emitDelete(String id, Set<String> conditions) {
      newDelete(id).withConditions(conditions).emit();
    }

    default void emitSkip(Set<String> conditions) {
      emitSkip(getFetchInput().getId(), conditions);
    }

    default void emitSkip(String id, Set<String> conditions) {
      newSkip(id).withConditions(conditions).emit();
    }

    default void emitSkip(String id, Set<String> conditions, Map<String, Object> metadata) {
      newSkip(id).withConditions(conditions).withMetadata(metadata).emit();
    }

    default void emitError(String message) {
      emitError(getFetchInput().getId(), message);
    }

    default void emitError(String id, String message) {
      newError(id, message).emit();
    }

    /** The emitter of an error item. */
    interface ErrorEmitter {
      ErrorEmitter withError(String message);

      ErrorEmitter metadata(Consumer<MapBuilder> metadata);

      void emit();
    }

    /** The crawl job run this fetch belongs to. */
    interface JobRunInfo {
      String getId();
    }
  }
}
