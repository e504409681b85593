/*
 * Immutable holder built step by step: the Builder collects status, headers and stream, and the
 * private constructor copies them. Left unset, status is 0 and headers are an empty instance. The
 * stream may be null, which getInputStream reports as an empty Optional and close skips.
 */
package com.ixsadex.connector.components.httpclient.response;

import com.ixsadex.connector.components.httpclient.common.HttpHeaders;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Status, headers and body stream of a response. Closing it closes the stream, which releases the
 * underlying connection.
 */
public final class Response implements Closeable {

  private final int status;
  private final HttpHeaders headers;
  private final InputStream inputStream;

  private Response(Builder builder) {
    this.status = builder.status;
    this.headers = builder.headers;
    this.inputStream = builder.inputStream;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getStatus() {
    return status;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  /**
   * Wrapped in Optional.ofNullable, so callers test for a missing body instead of getting null.
   */
  public Optional<InputStream> getInputStream() {
    return Optional.ofNullable(inputStream);
  }

  @Override
  public void close() throws IOException {
    // Without a stream, close does nothing; with one, the exception thrown by the stream's close
    // reaches the caller.
    if (inputStream != null) {
      inputStream.close();
    }
  }

  public static class Builder {
    private int status;
    private HttpHeaders headers = HttpHeaders.builder().build();
    private InputStream inputStream;

    public Builder withStatus(int status) {
      this.status = status;
      return this;
    }

    /**
     * Passing null here replaces the empty default, so getHeaders would then return null.
     */
    public Builder withHeaders(HttpHeaders headers) {
      this.headers = headers;
      return this;
    }

    public Builder withInputStream(InputStream inputStream) {
      this.inputStream = inputStream;
      return this;
    }

    public Response build() {
      return new Response(this);
    }
  }
}
