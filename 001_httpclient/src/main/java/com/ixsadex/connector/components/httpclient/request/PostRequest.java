/*
 * Immutable POST request whose only static entry is builder(uri), because builderMethodName is
 * empty. Lombok's @NonNull makes a null URI throw a NullPointerException at build. Headers and
 * properties default to empty instances, while parameters and the body stay null unless set.
 */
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
 * A POST request: the URI, query parameters added to it (may be null), headers and request properties.
 */
@Builder(builderMethodName = "")
@Getter
@Accessors(fluent = true)
@ToString
public final class PostRequest {
  @NonNull
  private final URI uri;
  private final Map<String, String> parameters;
  @Builder.Default
  private final HttpHeaders headers = HttpHeaders.builder().build();
  @Builder.Default
  private final RequestProperties properties = RequestProperties.builder().build();
  private final PostRequestBody postRequestBody;

  public static PostRequestBuilder builder(URI uri) {
    return new PostRequestBuilder().uri(uri);
  }
}
