/*
 * Marker-based pagination request. It always sets the usemarker parameter to true, and it adds the
 * marker only when the caller supplies one from a previous response.
 */
package com.ixsadex.connector.plugins.box.request;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class PaginatedMarkerRequest extends PaginatedRequest {

  public static final String PARAMETER_MARKER = "marker";
  public static final String PARAMETER_USER_MARKER = "usemarker";

  @Nullable
  public abstract String nextMarker();

  @Override
  public void additionalParameters(Request.Builder requestBuilder) {
    requestBuilder.param(PARAMETER_USER_MARKER, Boolean.TRUE.toString());

    // Left out when null; IterableRequest passes null for the first page.
    if (nextMarker() != null) {
      requestBuilder.param(PARAMETER_MARKER, nextMarker());
    }
  }

  public static Builder builder() {
    return new AutoValue_PaginatedMarkerRequest.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder extends PaginatedRequest.Builder<Builder> {

    @Override
    public Builder getThis() {
      return this;
    }

    public abstract Builder nextMarker(String nextMarker);

    public abstract PaginatedMarkerRequest build();
  }
}
