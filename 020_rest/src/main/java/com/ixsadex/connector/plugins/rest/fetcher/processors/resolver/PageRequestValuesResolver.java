/*
 * Drives pagination for REST requests in two steps. resolvePageRequestValues turns the caller's
 * request values and a PaginationContext into the concrete request for that page, choosing the
 * strategy from the context's pagination type. resolveNextPaginationContext then builds the
 * context for the following page from the data request's pagination type and the parsed
 * PageValues, or returns empty to stop. Every built request takes its service URL and endpoint
 * from the context and its headers, body and method from the request values, so the context must
 * carry those fields from the first page on.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.PageValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.PaginationTypes;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageRequestValuesResolver {

    private static final Logger logger = LoggerFactory.getLogger(PageRequestValuesResolver.class);

    /**
     * Does the query-string work for both page strategies.
     */
    private final NextPageQueryParamsResolver queryParamsResolver;

    @Inject
    public PageRequestValuesResolver(NextPageQueryParamsResolver queryParamsResolver) {
        this.queryParamsResolver = queryParamsResolver;
    }

    public RequestValues resolvePageRequestValues(RequestValues requestValues,
                                                  PaginationContext paginationContext) {
        // Dispatch here uses the context's own type, whereas the next-context step uses the data
        // request's type.
        switch (paginationContext.paginationTypes()) {
            case NEXT_PAGE:
                return pageRequestByNextPage(requestValues, paginationContext);
            case BATCH_SIZE:
                return pageRequestByBatchSize(requestValues, paginationContext);
            // Types other than NEXT_PAGE and BATCH_SIZE send the queries untouched.
            default:
                return requestWithoutPagination(requestValues, paginationContext);
        }
    }

    public Optional<PaginationContext> resolveNextPaginationContext(DataRequestWrapper dataRequest,
                                                                    PaginationContext pageContext,
                                                                    PageValues pageValues) {
        switch (dataRequest.paginationType()) {
            case NEXT_PAGE:
                return paginationContextByNextLink(pageContext, pageValues.nextPageLink());
            case BATCH_SIZE:
                return paginationContextByBatchSize(dataRequest, pageContext,
                        pageValues.stopPaginationByBatchSize());
            default:
                // Any other pagination type stops after a single page.
                return Optional.empty();
        }
    }

    private RequestValues pageRequestByNextPage(RequestValues requestValues,
                                                PaginationContext paginationContext) {
        // With no link in the context, the original queries are sent unchanged.
        Map<String, List<String>> newQueryParams = requestValues.queries();
        if (!Strings.isNullOrEmpty(paginationContext.nextLinkPage())) {
            newQueryParams = queryParamsResolver.updateQueryParamsNextPageByNextUrl(
                    requestValues.queries(), paginationContext);
        }
        // Only the link's query string is used, and its host and path are ignored in favour of the
        // context's service URL and endpoint.
        return RequestValues.builder()
                .serviceUrl(paginationContext.serviceUrl())
                .endpoint(paginationContext.endpoint())
                .additionalHeaders(requestValues.additionalHeaders())
                .queries(newQueryParams)
                .body(requestValues.body())
                .methodType(requestValues.methodType())
                .build();
    }

    private RequestValues pageRequestByBatchSize(RequestValues requestValues,
                                                 PaginationContext paginationContext) {
        int currentStartIndex = paginationContext.currentStartIndex();
        int batchSize = paginationContext.batchSize();
        // The placeholders receive the context's start index and batch size, so for example index
        // 100 and size 50 fill ${LW_INDEX_START} with 100 and ${LW_BATCH_SIZE} with 50.
        Map<String, List<String>> updatedQueryValues = queryParamsResolver.updateQueryParamsNextPageByStartIndex(
                requestValues.queries(), batchSize, currentStartIndex);
        return RequestValues.builder()
                .serviceUrl(paginationContext.serviceUrl())
                .endpoint(paginationContext.endpoint())
                .additionalHeaders(requestValues.additionalHeaders())
                .queries(updatedQueryValues)
                .body(requestValues.body())
                .methodType(requestValues.methodType())
                .build();
    }

    private RequestValues requestWithoutPagination(RequestValues requestValues,
                                                   PaginationContext paginationContext) {
        return RequestValues.builder()
                .serviceUrl(paginationContext.serviceUrl())
                .endpoint(paginationContext.endpoint())
                .additionalHeaders(requestValues.additionalHeaders())
                .queries(requestValues.queries())
                .body(requestValues.body())
                .methodType(requestValues.methodType())
                .build();
    }

    private Optional<PaginationContext> paginationContextByNextLink(PaginationContext pageContext,
                                                                    String nextPageLink) {
        // An absent or empty next link ends paging.
        if (Strings.isNullOrEmpty(nextPageLink)) {
            return Optional.empty();
        }
        logger.info("Next page found: {}", nextPageLink);
        // The new context keeps the endpoint, service URL and batch size and carries the new link,
        // but no start index is set.
        PaginationContext.PaginationContextBuilder updatePageContext = PaginationContext.builder()
                .paginationTypes(PaginationTypes.NEXT_PAGE)
                .endpoint(pageContext.endpoint())
                .nextLinkPage(nextPageLink)
                .batchSize(pageContext.batchSize())
                .serviceUrl(pageContext.serviceUrl());
        return Optional.ofNullable(updatePageContext.build());
    }

    private Optional<PaginationContext> paginationContextByBatchSize(DataRequestWrapper dataRequest,
                                                                     PaginationContext pageContext,
                                                                     boolean stopPagination) {
        // The stop flag comes from the parsed page values, so paging continues until a page
        // reports it.
        if (stopPagination) {
            return Optional.empty();
        }
        // The next start index is the previous one plus the data request's batch size, giving 0,
        // 50, 100 for size 50, and the batch size also comes from the data request, not the old
        // context.
        PaginationContext.PaginationContextBuilder updatePageContext = PaginationContext.builder()
                .paginationTypes(PaginationTypes.BATCH_SIZE)
                .endpoint(pageContext.endpoint())
                // Advance the start index by one batch
                .currentStartIndex(pageContext.currentStartIndex() + dataRequest.batchSize())
                .serviceUrl(pageContext.serviceUrl())
                .batchSize(dataRequest.batchSize());
        return Optional.ofNullable(updatePageContext.build());
    }
}
