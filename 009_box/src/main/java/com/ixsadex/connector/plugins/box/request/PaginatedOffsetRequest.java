/*
 * Offset-based pagination request that adds its offset as a request parameter, alongside the limit
 * and fields that PaginatedRequest supplies.
 */
package com.ixsadex.connector.plugins.box.request;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class PaginatedOffsetRequest extends PaginatedRequest {

  public static final String PARAMETER_OFFSET = "offset";

  public abstract int offset();

  @Override
  public void additionalParameters(Request.Builder requestBuilder) {
    // Sent on every request, including when it is 0, since an int has no unset value.
    requestBuilder.param(PARAMETER_OFFSET, offset());
  }

  public static Builder builder() {
    return new AutoValue_PaginatedOffsetRequest.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder extends PaginatedRequest.Builder<Builder> {

    @Override
    public Builder getThis() {
      return this;
    }

    public abstract Builder offset(int offset);

    public abstract PaginatedOffsetRequest build();
  }
}
