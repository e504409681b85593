/*
 * Immutable result of pagination parsing: the next-page link, or null when there is none, plus the
 * stop flag.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class PageValues {

    String nextPageLink;
    boolean stopPaginationByBatchSize;
}
