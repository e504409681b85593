/*
 * Stream-position pagination request that adds created_after, event_type, stream_position and
 * stream_type to every request, on top of the limit and fields from PaginatedRequest.
 * EventIterableRequest builds one per page, moving the stream position forward each time.
 */
package com.ixsadex.connector.plugins.box.request;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.List;

@AutoValue
public abstract class PaginatedStreamRequest extends PaginatedRequest {

  public final static String PARAMETER_CREATED_AFTER = "created_after";
  public final static String PARAMETER_EVENT_TYPE = "event_type";
  public final static String PARAMETER_STREAM_POSITION = "stream_position";
  public final static String PARAMETER_STREAM_TYPE = "stream_type";

  public abstract String createdAfter();

  public abstract ImmutableList<String> eventTypes();

  public abstract String streamPosition();
  public abstract String streamType();

  @Override
  public void additionalParameters(Request.Builder requestBuilder) {
    requestBuilder.param(PARAMETER_CREATED_AFTER, createdAfter());
    // The whole event type list is passed as one parameter value, even when it is empty.
    requestBuilder.param(PARAMETER_EVENT_TYPE, eventTypes());
    requestBuilder.param(PARAMETER_STREAM_POSITION, streamPosition());
    requestBuilder.param(PARAMETER_STREAM_TYPE, streamType());
  }

  public static Builder builder() {
    return new AutoValue_PaginatedStreamRequest.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder extends PaginatedRequest.Builder<Builder> {

    @Override
    public Builder getThis() {
      return this;
    }

    public abstract Builder createdAfter(String createdAfter);

    abstract ImmutableList.Builder<String> eventTypesBuilder();

    /**
     * Appends to the list builder, so calling this twice sends both lists combined.
     */
    public Builder eventTypes(List<String> eventType) {
      eventTypesBuilder().addAll(eventType);
      return this;
    }

    public abstract Builder streamPosition(String streamPosition);

    public abstract Builder streamType(String streamType);

    public abstract PaginatedStreamRequest build();
  }
}
