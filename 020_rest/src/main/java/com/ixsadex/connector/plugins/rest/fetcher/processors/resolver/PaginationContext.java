/*
 * Immutable value holding the state of one paginated fetch: service URL, endpoint, pagination
 * style, next-page link, current start index and batch size. Instances are created through the
 * builder and read with fluent accessors.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.plugins.rest.fetcher.wrapper.PaginationTypes;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class PaginationContext {
    String serviceUrl;
    String endpoint;
    PaginationTypes paginationTypes;
    String nextLinkPage;
    int currentStartIndex;
    int batchSize;
}
