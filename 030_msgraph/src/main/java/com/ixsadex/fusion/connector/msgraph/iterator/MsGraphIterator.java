/*
 * Lazily pages through a Graph collection and hands out its items one at a time as a Guava
 * AbstractIterator. runQuery calls the client function with the current request builder, maps each
 * item with transform and queues the results. When that queue runs dry, computeNext asks the
 * subclass's updatePagination to set nextRequestBuilder and hasNext from the last page before
 * fetching again. nextRequestBuilder and hasNext are the state shared with subclasses.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.google.common.collect.AbstractIterator;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IRequestBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MsGraphIterator<Response, ClientResponse, Builder extends IRequestBuilder, CollectionPage extends IBaseCollectionPage<ClientResponse, Builder>> extends AbstractIterator<Response> {
    protected final FunctionIterator<Builder, CollectionPage> clientFunction;
    protected Builder nextRequestBuilder;
    protected Boolean hasNext;
    /**
     * Items of the last fetched page not yet returned by computeNext.
     */
    private Queue<Response> responseQueue = new LinkedList<>();
    /**
     * Last page fetched; null until the first runQuery, so the first pass skips updatePagination
     * and queries the initial builder.
     */
    private AtomicReference<CollectionPage> collectionPageReference = new AtomicReference<>();

    /**
     * Setup the initial Request Builder and the client function to be executed
     */
    public MsGraphIterator(Builder requestBuilder, FunctionIterator<Builder, CollectionPage> clientFunction) {
        this.nextRequestBuilder = requestBuilder;
        this.clientFunction = clientFunction;
        this.hasNext = true;
    }

    @Override
    protected Response computeNext() {
        if (!hasNext) {
            return endOfData();
        }

        // Loops rather than fetching once because a page may come back empty; for example, an
        // empty first page with a next link leads to a second fetch within the same call.
        while (responseQueue.isEmpty()) {
            if (collectionPageReference.get() != null) {
                updatePagination(collectionPageReference.get());
            }

            if ((nextRequestBuilder == null) || !hasNext) {
                return endOfData();
            } else {
                runQuery();
            }
        }

        return responseQueue.poll();
    }

    /**
     * Customize this method to get the next page for your object iteration
     */
    protected abstract void updatePagination(CollectionPage collectionPage);

    /**
     * Customize this method to mapping the objects returned, to your Model.
     */
    public abstract Response transform(ClientResponse msObject);

    /**
     * Executes the query
     */
    public boolean runQuery() {
        List<Response> response = new ArrayList<>();
        CollectionPage collectionPage = this.clientFunction.apply(this.nextRequestBuilder);
        collectionPage.getCurrentPage().forEach(clientResponse -> {
            response.add(transform(clientResponse));
        });

        this.collectionPageReference.set(collectionPage);
        return responseQueue.addAll(response);
    }

    @FunctionalInterface
    public interface FunctionIterator<I, O> {
        O apply(I builder) throws GraphServiceException;
    }
}
