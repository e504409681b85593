package com.ixsadex.connector.components.httpclient.request;

import com.ixsadex.connector.components.httpclient.common.HttpHeaders;

import java.net.URI;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A GET request: the URI, query parameters added to it (may be null), headers and request properties.
 */
@Builder(builderMethodName = "")
@Getter
@Accessors(fluent = true)
@ToString
public final class GetRequest {
  @NonNull
  private final URI uri;
  private final Map<String, String> parameters;
  @Builder.Default
  private final HttpHeaders headers = HttpHeaders.builder().build();
  @Builder.Default
  private final RequestProperties properties = RequestProperties.builder().build();

  public static GetRequestBuilder builder(URI uri) {
    return new GetRequestBuilder().uri(uri);
  }
}
