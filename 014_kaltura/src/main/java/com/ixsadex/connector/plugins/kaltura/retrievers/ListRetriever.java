/*
 * Pages through list API results for a builder. traverse fetches page 1 synchronously to learn the
 * total count, then queues the remaining pages on the RequestQueue and waits on a latch until each
 * has reported. Every page's response goes to the caller's completion callback. Errors from queued
 * pages are gathered in a shared synchronized list; once waiting ends, they are logged and raised
 * as one DataRetrievalException. collect builds on traverse, gathering mapped objects and checking
 * their number against the total. One builder is reused for all pages, so its params are set right
 * before each build, and each stage retries through SafeRequestExecutor on a Gson reflection
 * error.
 */
package com.ixsadex.connector.plugins.kaltura.retrievers;

import com.google.inject.Inject;
import com.kaltura.client.RequestQueue;
import com.kaltura.client.types.FilterPager;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.utils.request.ListResponseRequestBuilder;
import com.kaltura.client.utils.request.RequestElement;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;
import com.ixsadex.connector.plugins.kaltura.ClientWrapper;
import com.ixsadex.connector.plugins.kaltura.config.ConfigWrapper;
import com.ixsadex.connector.plugins.kaltura.data.DataRetrievalException;
import com.ixsadex.connector.plugins.kaltura.utils.SafeRequestExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListRetriever {

    private static final Logger logger = LoggerFactory.getLogger(ListRetriever.class);

    private final ClientWrapper client;
    private final RequestQueue executor;

    /**
     * Default only; the constructor always replaces it with the configured page size.
     */
    private int pageSize = 10;

    @Inject
    public ListRetriever(
            RequestQueue executor,
            ClientWrapper kalturaClient,
            ConfigWrapper config
    ) {
        this.executor = executor;
        this.client = kalturaClient;
        this.pageSize = config.getPageSize();
    }

    /**
     * Queues one page without waiting. The latch is sized for one count-down per call: the
     * completion counts down after handling the response, and the failure paths below count down
     * when no request could be queued.
     */
    private <R, T, B> void processPage(
            FilterPager pager,
            CountDownLatch latch,
            OnCompletion<Response<ListResponse<R>>> completion,
            ListResponseRequestBuilder<R, T, B> builder,
            List<Exception> exceptions
    ) {
        builder.setParams(paramsWithPager(pager));
        // This page's own request, for the fallback: by then the shared builder may hold a later
        // page's params.
        AtomicReference<RequestElement<?>> request = new AtomicReference<>();

        builder.setCompletion((response) -> {
            Response<ListResponse<R>> result = response;
            try {
                // An error response is recorded and not passed to the caller's callback;
                // exceptions thrown by that callback land in the catch below.
                if(result.error != null) {
                    exceptions.add(result.error);
                } else {
                    completion.onComplete(result);
                }
            } catch (Exception e) {
                // On a Gson reflection error, this page's request is re-run synchronously through
                // a new SafeRequestExecutor and its outcome is handled the same way; a null
                // response is neither recorded nor forwarded.
                if(SafeRequestExecutor.isGsonReflectionError(e)) {
                    logger.warn("Gson reflection error detected in processPage, using safe executor");
                    try {
                        SafeRequestExecutor safeExecutor = new SafeRequestExecutor();
                        Response<ListResponse<R>> safeResponse = (Response<ListResponse<R>>) safeExecutor.execute(request.get());
                        if(safeResponse != null && safeResponse.error != null) {
                            exceptions.add(safeResponse.error);
                        } else if(safeResponse != null) {
                            completion.onComplete(safeResponse);
                        }
                    } catch (Exception safeEx) {
                        exceptions.add(safeEx);
                    }
                } else {
                    exceptions.add(e);
                }
            }
            // Reached on every path through the completion, since the exceptions above are all
            // caught and recorded.
            latch.countDown();
        });

        try {
            request.set(builder.build(client.get()));
            executor.queue(request.get());
        } catch (Exception e) {
            if(SafeRequestExecutor.isGsonReflectionError(e)) {
                logger.warn("Gson reflection error detected in queue, using safe executor");
                try {
                    SafeRequestExecutor safeExecutor = new SafeRequestExecutor();
                    // Rebuilt from the builder, which still holds this page's params because the
                    // next page has not been set yet.
                    safeExecutor.queue(builder.build(client.get()));
                } catch (Exception safeEx) {
                    exceptions.add(safeEx);
                    latch.countDown();
                }
            } else {
                exceptions.add(e);
                latch.countDown();
            }
        }
    }

    /**
     * Runs page 1 synchronously, hands it to the completion and returns the total count, which
     * traverse uses to size the remaining work. Every failure, including an error carried in the
     * response, ends as DataRetrievalException. If the safe retry returns null, control falls
     * through to the generic exception at the end.
     */
    private <R, T, B> int processFirstPage(
            FilterPager pager,
            OnCompletion<Response<ListResponse<R>>> completion,
            ListResponseRequestBuilder<R, T, B> builder
    ) throws DataRetrievalException {
        builder.setParams(paramsWithPager(pager));

        try {
            Response<ListResponse<R>> response = executor.execute(builder.build(client.get()));

            if(response.error != null) {
                throw response.error;
            }

            completion.onComplete(response);

            // This is the count across all pages, not the size of this page.
            return response.results.getTotalCount();
        } catch (Exception e) {
            if(SafeRequestExecutor.isGsonReflectionError(e)) {
                logger.warn("Gson reflection error detected in processFirstPage, using safe executor");
                try {
                    SafeRequestExecutor safeExecutor = new SafeRequestExecutor();
                    Response<ListResponse<R>> response = (Response<ListResponse<R>>) safeExecutor.execute(builder.build(client.get()));
                    
                    if(response != null && response.error != null) {
                        throw response.error;
                    }
                    
                    if(response != null) {
                        completion.onComplete(response);
                        return response.results.getTotalCount();
                    }
                } catch (Exception safeEx) {
                    throw new DataRetrievalException("Exception during safe list retrieval", safeEx);
                }
            }
            
            throw new DataRetrievalException("Exception during list retrieval", e);
        }
    }

    @NotNull
    private static Map<String, Object> paramsWithPager(FilterPager pager) {
        // A new map per call, holding only the pager under the pager key.
        Map<String, Object> params = new HashMap<>();
        params.put("pager", pager.toParams());
        return params;
    }

    /**
     * Returns the total, capped by limit when limit is zero or more. Any negative limit means no
     * cap, and zero returns at once without a request. A positive limit also shrinks the first
     * page when it is below the page size.
     */
    public <R, T, B> int traverse(
            OnCompletion<Response<ListResponse<R>>> completion,
            ListResponseRequestBuilder<R, T, B> builder,
            int limit
    ) throws DataRetrievalException {

        List<Exception> exceptions = Collections.synchronizedList(new LinkedList<>());

        if(limit == 0) return 0;

        FilterPager pager = new FilterPager();
        // With limit 3 and page size 10, page 1 asks for 3 items; with no limit it asks for a full
        // page.
        pager.setPageSize(limit > 0 ? Math.min(pageSize, limit) : pageSize);
        pager.setPageIndex(1);

        int totalCount = processFirstPage(pager, completion, builder);

        // A limit of 0 has already returned 0 before any page is requested.
        if(limit > -1) totalCount = Math.min(limit, totalCount);

        // Ceiling division: a total of 25 with page size 10 gives 3 pages, and a total of 0 gives
        // 0, so nothing beyond page 1 is requested.
        int pageCount = (totalCount + pageSize - 1) / pageSize;

        if (pageCount > 1) {

            // Page 1 was already processed synchronously, so the latch counts only the requests for
            // pages 2 to pageCount.
            boolean splitLast = limit > -1 && pageCount * pageSize > limit;
            // When the last page is split, its single count grows to one per remaining item. Limit
            // 25, page size 10 and total 25 give 2 + (25 - 20 - 1) = 6, matching page 2 plus items
            // 21 to 25. With total 22 it is 2 + 1 = 3, matching page 2 plus items 21 and 22.
            CountDownLatch doneSignal = new CountDownLatch(pageCount - 1 + (splitLast ? totalCount - pageSize * (pageCount - 1) - 1 : 0));

            for (int i = 2; i <= pageCount; i++) {
                // Fetches the final page's remainder as pages of size 1, so the offsets stay
                // aligned. With limit 25 and page size 10, page 3 has 30 > 25, so items 21 to 25
                // are requested one by one. Only the pager changes; the pageSize field stays as it is.
                if(limit > -1 && i * pageSize > limit) {
                    pager.setPageSize(1);
                    for (int j = pageSize * (i - 1) + 1; j <= totalCount; j++) {
                        // Page index j with page size 1 addresses item j directly.
                        pager.setPageIndex(j);
                        processPage(pager, doneSignal, completion, builder, exceptions);
                    }
                    break;
                }
                pager.setPageIndex(i);
                processPage(pager, doneSignal, completion, builder, exceptions);
            }

            try {
                doneSignal.await();
            } catch (InterruptedException e) {
                throw new DataRetrievalException("Error while retrieving data", e);
            }
        }

        // Also runs when only page 1 was fetched; the list is then empty and nothing is thrown.
        processExceptions(exceptions);

        return totalCount;
    }

    /**
     * Logs every collected exception, then throws one DataRetrievalException with no cause
     * attached, so the details are only in the log.
     */
    private void processExceptions(List<Exception> exceptions) throws DataRetrievalException {
        boolean isError = !exceptions.isEmpty();

        for (Exception e : exceptions) {
            logger.error("Exception during list retrieval.", e);
        }

        if(isError) {
            throw new DataRetrievalException("Exceptions during list retrieval");
        }
    }

    /**
     * Fetches every item; -1 is passed as the no-limit value.
     */
    public <R, T, B, O> List<O> collect(
            ListResponseRequestBuilder<R, T, B> builder,
            Function<R, O> map
    ) throws DataRetrievalException {
        return collect(builder, map, -1);
    }

    public <R, T, B, O> List<O> collect(
            ListResponseRequestBuilder<R, T, B> builder,
            Function<R, O> map,
            int limit
    ) throws DataRetrievalException {
       // Synchronized, because the completion for every page appends to this one list.
       List<O> output = Collections.synchronizedList(new LinkedList<>());

       int totalCount = traverse(response ->
            response.results.getObjects().stream().map(map).forEach(output::add), builder, limit);

       // The number of mapped items must equal the capped total. With limit 25 and 40 items on the
       // server, exactly 25 are expected, and any shortfall or excess fails the whole call.
       validateOutput(output, totalCount);

       return output;
    }

    private <O> void validateOutput(List<O> output, int totalCount) throws DataRetrievalException {
        if (totalCount != output.size()) {
            throw new DataRetrievalException("Data inconsistency error, totalCount: " + totalCount + " but retrieved: " + output.size());
        }
    }


}
