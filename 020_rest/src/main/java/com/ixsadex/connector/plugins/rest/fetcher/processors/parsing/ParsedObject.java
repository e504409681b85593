/*
 * Immutable parse result for a single object: its id and its fields as a map.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ParsedObject {

    String objectId;

    Map<String, Object> mapObject;
}
