/*
 * Immutable parse result of one page: its parsed objects plus paging values for the next request.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ParsedResponse {

    List<ParsedObject> parsedObjects;

    PageValues pageValues;
}
