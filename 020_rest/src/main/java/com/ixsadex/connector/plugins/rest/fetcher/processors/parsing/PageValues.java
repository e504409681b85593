package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable. A null nextPageLink means no next page, and an unset stopPaginationByBatchSize
 * defaults to false.
 */
@Value
@Builder
public class PageValues {

    String nextPageLink;
    boolean stopPaginationByBatchSize;
}
