/*
 * Handles one parent object fetched from a REST endpoint by looking up the extra requests
 * configured for the object's endpoint key. Child-endpoint and binary-data requests become
 * candidates that are fetched later. Merge requests are fetched right away through the merge
 * resolver, and their results are added to a copy of the object's fields before that copy is
 * emitted as a document. Each kind of request first splits the parent object into nested objects
 * and resolves one request per nested object from its id. A client or parser failure is caught and
 * emitted as an error for the input.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.exception.RestParserRuntimeException;
import com.ixsadex.connector.plugins.rest.fetcher.document.ObjectDocument;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonResponseParseHandler;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.ChildMergeResolver;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.ChildRequestResolver;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ChildRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ServiceEndpointsWrapper;
import com.ixsadex.connector.plugins.rest.input.BinaryDataInput;
import com.ixsadex.connector.plugins.rest.input.ChildEndpointInput;
import com.ixsadex.connector.plugins.rest.input.ParentObjectInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ParentObjectProcessor extends Processor<ParentObjectInput> {

    private final ServiceEndpointsWrapper servicesWrapper;
    private final ChildMergeResolver childMergeResolver;
    private final ChildRequestResolver childRequestResolver;
    private final JsonResponseParseHandler parseHandler;

    @Inject
    public ParentObjectProcessor(ServiceEndpointsWrapper servicesWrapper,
                                 ChildMergeResolver childMergeResolver,
                                 ChildRequestResolver childRequestResolver,
                                 JsonResponseParseHandler parseHandler) {
        this.servicesWrapper = servicesWrapper;
        this.childMergeResolver = childMergeResolver;
        this.childRequestResolver = childRequestResolver;
        this.parseHandler = parseHandler;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, ParentObjectInput input) {
        // Both the checked and the runtime form of each failure are caught, because the lambdas in
        // processObject can only throw unchecked exceptions. Either way the emitter's result is
        // returned, so a failed input still yields a result that carries the error.
        try {
            processObject(ctx, input);
        } catch (ClientRuntimeException | ClientException e) {
            log.error("Error performing request for input [{} - endpoint {}]", input.inputId(), input.parentEndpoint(), e);
            ctx.emitError(input, e.getMessage());
        } catch (RestParserRuntimeException | RestParserException e) {
            log.error("Error parsing the object [{}]", input.inputId(), e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private void processObject(TypedEmitter ctx,
                               ParentObjectInput input) throws ClientException, RestParserException {
        // The parent fields are copied into a new map so merge results go into the copy and not
        // into the input's parsed object. The copy is shallow, so nested values are still shared.
        Map<String, Object> objectMetadata = new HashMap<>();
        objectMetadata.putAll(input.parsedObject().mapObject());

        // Child-endpoint and binary candidates are emitted before any merge runs. If a merge
        // request then fails, those candidates have already been emitted but the document is not.
        servicesWrapper.additionalRequestsIndex(input.uniqueEndpointKey())
                .forEach(loopRequest -> emitChildEndpointCandidate(ctx, input, loopRequest));

        servicesWrapper.additionalRequestBinaryDataIndex(input.uniqueEndpointKey())
        .forEach(loopRequest -> emitChildBinaryCandidate(ctx, input, loopRequest));

        // Each merge runs synchronously and writes its results into objectMetadata under its own
        // field. All merges finish before the document below is built from that map.
        servicesWrapper.additionalRequestsMerge(input.uniqueEndpointKey())
                .forEach(loopRequest -> mergeObjectWithAdditionalInfo(loopRequest, input, objectMetadata));

        ctx.emitDocument(() -> ObjectDocument.builder(input).updatedFields(objectMetadata).build());
    }

    public void emitChildEndpointCandidate(TypedEmitter ctx,
                                           ParentObjectInput input,
                                           ChildRequestWrapper childRequest) {

        // The RestParserException from extraction is rethrown unchecked because this method is
        // called from a forEach lambda; process catches the runtime form.
        try {
            // Each nested object found in the parent yields one candidate. For example, a nested
            // data path holding three items emits three child candidates, and an empty result
            // emits none.
            List<ParsedObject> parsedObjects = extractNestedObject(childRequest, input);
            parsedObjects.forEach(parsedObject -> {
                RequestValues updatedRequestValues = resolveParentIdKey(childRequest, parsedObject);

                // The pagination context starts at the configured start index with no next-page
                // link, so the child fetch begins at its first page on the endpoint resolved for
                // this nested object.
                PaginationContext paginationContext = PaginationContext.builder()
                        .serviceUrl(servicesWrapper.serviceUrl())
                        .endpoint(updatedRequestValues.endpoint())
                        .currentStartIndex(childRequest.dataRequest().indexStart())
                        .batchSize(childRequest.dataRequest().batchSize())
                        .paginationTypes(childRequest.dataRequest().paginationType())
                        .nextLinkPage(null)
                        .build();

                // childEndpoint keeps the configured endpoint, while the resolved endpoint travels
                // in the pagination context and the request values.
                ChildEndpointInput childEndpointInput = ChildEndpointInput.builder(input)
                        .childEndpoint(childRequest.dataRequest().endpoint())
                        .pageContext(paginationContext)
                        .requestValues(updatedRequestValues)
                        .parentObjectId(input.parentObjectId())
                        .build();

                // The candidate is passed as a supplier, so toCandidate runs only when the emitter
                // calls it.
                ctx.emitCandidate(childEndpointInput::toCandidate);
            });
        } catch (RestParserException e) {
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    public void emitChildBinaryCandidate(TypedEmitter ctx,
                                     ParentObjectInput input,
                                     ChildRequestWrapper loopRequest) {
        try {
            List<ParsedObject> parsedObjects = extractNestedObject(loopRequest, input);

            parsedObjects.forEach(parsedObject -> {
                RequestValues updatedRequestValues = resolveParentIdKey(loopRequest, parsedObject);

                // A binary candidate carries the nested object itself alongside the request values
                // resolved for it.
                BinaryDataInput candidate = BinaryDataInput.builder(input, updatedRequestValues)
                        .parentObjectId(input.parentObjectId())
                        .parsedObject(parsedObject)
                        .build();

                ctx.emitCandidate(candidate::toCandidate);
            });
        } catch (RestParserException e) {
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    /**
     * Fetches additional data for every nested object and stores all results as one flat list
     * under the mapping's custom field in the given map. This replaces any value the parent
     * already had under that name, and no nested objects means an empty list is stored. The map
     * passed in is changed and also returned.
     */
    public Map<String, Object> mergeObjectWithAdditionalInfo(ChildRequestWrapper childRequest,
                                                             ParentObjectInput input,
                                                             Map<String, Object> entryUpdated) {
        try {
            List<ParsedObject> parsedObjects = extractNestedObject(childRequest, input);

            List<Object> additionalChildResponse = new ArrayList<>();
            parsedObjects.forEach(parsedObject -> {
                // Checked exceptions from resolving and fetching are wrapped here because the
                // lambda cannot throw them. The outer catch only sees extraction failures.
                try {
                    RequestValues updatedRequestValues = resolveParentIdKey(childRequest, parsedObject);

                    // This uses the same first-page context as child candidates, so the merge
                    // resolver is handed the starting page of each nested request.
                    PaginationContext paginationContext = PaginationContext.builder()
                            .serviceUrl(servicesWrapper.serviceUrl())
                            .endpoint(updatedRequestValues.endpoint())
                            .currentStartIndex(childRequest.dataRequest().indexStart())
                            .batchSize(childRequest.dataRequest().batchSize())
                            .paginationTypes(childRequest.dataRequest().paginationType())
                            .nextLinkPage(null)
                            .build();

                    List<Object> childResponse = childMergeResolver.getAdditionalInfo(childRequest, paginationContext, updatedRequestValues);
                    additionalChildResponse.addAll(childResponse);
                } catch (ClientException clientException) {
                    throw new ClientRuntimeException(clientException);
                } catch (RestParserException parserException) {
                    throw RestParserRuntimeException.create(parserException, parserException.getMessage());
                }
            });

            entryUpdated.put(childRequest.mapping().customSolrField(), additionalChildResponse);
            return entryUpdated;
        } catch (RestParserException e) {
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    /**
     * The mapping's parentNestedData is the path to the nested objects and parentIdKey is the path
     * to each one's id. With an empty nested path, the whole parent map becomes a single nested
     * object.
     */
    private List<ParsedObject> extractNestedObject(ChildRequestWrapper loopRequest, ParentObjectInput input) throws RestParserException {
        return parseHandler.parseObject(input.parsedObject().mapObject(),
                loopRequest.mapping().parentIdKey(),
                loopRequest.mapping().parentNestedData());
    }

    private RequestValues resolveParentIdKey(ChildRequestWrapper childRequest,
                                             ParsedObject parsedObject) {
        // Request values are built from the configured data request and the service URL. The
        // resolver then adapts them to the nested object's id, which is random when the id path
        // yields nothing.
        RequestValues requestValues = RequestValues.builder()
                .serviceUrl(servicesWrapper.serviceUrl())
                .endpoint(childRequest.dataRequest().endpoint())
                .additionalHeaders(childRequest.dataRequest().headers())
                .queries(childRequest.dataRequest().queries())
                .body(childRequest.dataRequest().body())
                .methodType(childRequest.dataRequest().method())
                .build();
        return childRequestResolver.resolveAdditionalRequest(requestValues, parsedObject.objectId());
    }
}
