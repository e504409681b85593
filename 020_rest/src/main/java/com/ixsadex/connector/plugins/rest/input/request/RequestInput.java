/*
 * Carries the state of one REST request (service url, request values, pagination context, parent
 * links) and turns it into either a transient candidate or a checkpoint, both aimed at the
 * "content" phase and both taking their metadata from toItemMetadata. Instances come from
 * builder(objectType), which presets the parent defaults, and the custom build() stamps a fresh
 * random input id on every build.
 */
package com.ixsadex.connector.plugins.rest.input.request;

import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.input.RestInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Simple value object to hold state related to how requests
 * were launched. This value wil be communicated through the
 * different phases in order to group all actions that must be done
 * to resolve an input
 */
@Builder(builderMethodName = "")
@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
public final class RequestInput implements RestInput {

  /**
   * Never kept from the caller, because build() always overwrites it, so two builds with identical
   * settings still get different ids.
   */
  private final String inputId;
  /**
   * Set to the object type by builder(objectType) unless the caller replaces it afterwards.
   */
  private final String parentId;
  private final String serviceUrl;
  private final String objectType;
  private final RequestValues requestValues;
  private final PaginationContext pageContext;
  /**
   * Starts as an empty set through builder(objectType), so it is non-null unless explicitly set to
   * null.
   */
  private final Set<String> parentObjectId;

  public static RequestInputBuilder builder(String objectType) {
    return new RequestInputBuilder()
        .parentObjectId(Collections.emptySet())
        .objectType(objectType)
        .parentId(objectType);
  }

  public TypedCheckpoint toCheckpoint() {
    return toCheckpoint(this);
  }

  public TypedCandidate toCandidate() {
    // The candidate's id is the random input id, so two builds of the same request yield distinct
    // candidates; unlike the checkpoint, it reports itself transient.
    return new TypedCandidate() {
      @Override
      public String getId() {
        return inputId();
      }

      @Override
      public String parentId() {
        return RequestInput.this.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public boolean isTransient() {
        return true;
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return RequestInput.this.toItemMetadata();
      }
    };
  }

  public TypedCheckpoint toCheckpoint(RequestInput input) {
    return new TypedCheckpoint() {

      @Override
      public String getId() {
        // No random part here: serviceUrl "svc" and endpoint "/items" give "svc/items", so every
        // input for the same url and endpoint maps to the same checkpoint id.
        return String.format("%s%s", input.serviceUrl(), input.requestValues().endpoint());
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
    };
  }

  public static class RequestInputBuilder {
    /**
     * requestValues must be set before this call, since its endpoint is read here; with serviceUrl
     * "svc" and endpoint "/items" the id becomes "request_svc_/items_" followed by the random id.
     */
    public RequestInput build() {
      // Every built input gets a unique id derived from its service url and endpoint
      inputId(String.format("request_%s_%s_%s", serviceUrl, requestValues.endpoint(), ModelGenerator.randomId()));
      return new RequestInput(inputId, parentId, serviceUrl, objectType, requestValues, pageContext,
          parentObjectId);
    }
  }
}
