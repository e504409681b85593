/*
 * Fetches every page of a REST request and collects the field maps of all parsed objects into one
 * list. Both public entry points pass a data path, the data request and the caller's request
 * values to one private loop, and they differ only in where the data path comes from. Each pass
 * builds the page's request from the original request values and the current pagination context,
 * sends it, parses the stream, appends the maps and asks PageRequestValuesResolver for the next
 * context. Paging ends when that resolver returns an empty Optional.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.plugins.rest.client.provider.RestClient;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonResponseParseHandler;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParseContext;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedResponse;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ChildRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.RequestPropertiesWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChildMergeResolver {

    private static final Logger logger = LoggerFactory.getLogger(ChildMergeResolver.class);

    private final RestClient client;

    /**
     * Used twice per page: once to shape the outgoing request and once to decide whether another
     * page follows.
     */
    private final PageRequestValuesResolver nextPageRequestResolver;

    private final JsonResponseParseHandler responseParser;

    @Inject
    public ChildMergeResolver(RestClient restApiClient,
                              PageRequestValuesResolver nextPageRequestResolver,
                              JsonResponseParseHandler responseParser) {
        this.client = restApiClient;
        this.nextPageRequestResolver = nextPageRequestResolver;
        this.responseParser = responseParser;
    }

    public List<Object> getAdditionalInfo(ChildRequestWrapper additionalRequest,
                                          PaginationContext paginationContext,
                                          RequestValues requestValues)
            throws ClientException, RestParserException {
        // Child requests read their objects at the mapping's child data path rather than at a
        // response data path.
        return getAdditionalInfo(additionalRequest.mapping().childDataPath(), additionalRequest.dataRequest(),
                paginationContext, requestValues);
    }

    /**
     * The same for a request of the request hierarchy: its objects are read at its response data path.
     */
    public List<Object> getAdditionalInfo(RequestPropertiesWrapper request,
                                          PaginationContext paginationContext,
                                          RequestValues requestValues)
            throws ClientException, RestParserException {
        return getAdditionalInfo(request.responseParsing().dataPath(), request.dataRequest(), paginationContext,
                requestValues);
    }

    private List<Object> getAdditionalInfo(String dataPath, DataRequestWrapper dataRequest,
                                           PaginationContext paginationContext,
                                           RequestValues requestValues)
            throws ClientException, RestParserException {
        // A null context yields an empty Optional, so no request is sent and an empty list is
        // returned.
        Optional<PaginationContext> nextPage = Optional.ofNullable(paginationContext);
        List<Object> totalEntries = new ArrayList<>();
        while (nextPage.isPresent()) {
            // The page request is always built from the unchanged caller values, so each page's
            // queries are derived afresh rather than from the previous page's.
            InputStream additionalResponse = additionalRequest(nextPage.get(), requestValues);
            ParseContext parseContext = ParseContext.builder()
                    .inputStream(additionalResponse)
                    // Child requests carry no data id
                    .dataId("")
                    .dataPath(dataPath)
                    .build();
            ParsedResponse parsedResponse = responseParser.parseResponse(parseContext, dataRequest);
            // Objects are appended in page order and, within a page, in the parser's list order.
            mergePageResponse(totalEntries, parsedResponse);
            // With NEXT_PAGE this stops once a page gives no next link, with BATCH_SIZE once the
            // page values signal a stop, and with any other pagination type after the first page.
            nextPage = nextPageRequestResolver.resolveNextPaginationContext(dataRequest,
                    nextPage.get(), parsedResponse.pageValues());
        }
        return totalEntries;
    }

    /**
     * Only each object's map is kept, so object ids are dropped from the merged result.
     */
    private void mergePageResponse(List<Object> previousAdditional, ParsedResponse parsedResponse) {
        parsedResponse.parsedObjects()
                      .stream()
                      .map(ParsedObject::mapObject)
                      .forEach(previousAdditional::add);
    }

    private InputStream additionalRequest(PaginationContext paginationContext,
                                          RequestValues requestValues) throws ClientException {
        RequestValues resolvedRequestValues = nextPageRequestResolver.resolvePageRequestValues(requestValues, paginationContext);
        // A response without a stream raises the unchecked ClientRuntimeException rather than the
        // declared ClientException.
        return client.request(requestValues.methodType(), resolvedRequestValues)
                     .getInputStream()
                     .orElseThrow(() -> new ClientRuntimeException("Invalid response, it does not contain a stream"));
    }
}
