package com.ixsadex.connector.components.httpclient.request;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The body of a POST: its text and media type (sent as Content-Type when not empty).
 */
@Builder
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public final class PostRequestBody {
  private final String data;
  private final String mediaType;
}
