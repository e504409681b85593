/*
 * Handles one parsed JSON object from a data input. It looks up the object type's own request
 * config and its children's configs, and emits follow-up candidates for nested objects. It also
 * merges child responses into a copy of the object's map, then emits the object as a document
 * unless indexation is skipped. `processObject` runs these steps in a fixed order: recursive
 * parent request, index-additional children, binary children, merge children, then the document.
 * Every child step starts from `extractNestedObject` to find nested objects in the input map and
 * `resolveParentIdKey` to build per-object request values. Checked exceptions raised inside
 * lambdas are rethrown as runtime ones, and `process` catches both forms, logging them and
 * emitting an error for the input.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.request;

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
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.HierarchicalRequestsWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.RequestPropertiesWrapper;
import com.ixsadex.connector.plugins.rest.input.request.BinaryInput;
import com.ixsadex.connector.plugins.rest.input.request.DataInput;
import com.ixsadex.connector.plugins.rest.input.request.RequestInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Responsible for processing Json Response calls.
 */
@Slf4j
public class DataProcessor extends Processor<DataInput> {

    /**
     * Source of per-object-type request configs, child configs and the service URL used for every
     * child request.
     */
    private final HierarchicalRequestsWrapper nodeEndpointsWrapper;
    private final ChildMergeResolver childMergeResolver;
    private final ChildRequestResolver childRequestResolver;
    private final JsonResponseParseHandler parseHandler;

    @Inject
    public DataProcessor(HierarchicalRequestsWrapper nodeEndpointsWrapper,
                         ChildMergeResolver childMergeResolver,
                         ChildRequestResolver childRequestResolver,
                         JsonResponseParseHandler parseHandler) {
        this.nodeEndpointsWrapper = nodeEndpointsWrapper;
        this.childMergeResolver = childMergeResolver;
        this.childRequestResolver = childRequestResolver;
        this.parseHandler = parseHandler;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, DataInput input) {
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

    /**
     * Candidates emitted before a later step throws are not withdrawn; the failure only adds an
     * error for this input.
     */
    private void processObject(TypedEmitter ctx, DataInput input) throws ClientException, RestParserException {
        // TODO: check - why we need copy of map here?
        Map<String, Object> objectMetadata = new HashMap<>();
        // A shallow copy, so `put` in the merge step changes only this map and not the input's own
        // map; nested values are still shared.
        objectMetadata.putAll(input.parsedObject().mapObject());

        List<RequestPropertiesWrapper> childrenRequests = nodeEndpointsWrapper.getChildrenRequests(input.objectType());
        // The same object type drives both lookups, so the parent config here is the one that
        // produced this input.
        RequestPropertiesWrapper parentRequest = nodeEndpointsWrapper.getRequest(input.objectType());

        // first check if the parent request has to be repeated for the nested objects
        if (parentRequest.isRecursiveRequest()) { //check if it carries the same parent endpoint
            // A recursive config is fed back through the endpoint-candidate path, so nested
            // objects of the same type get their own requests.
            emitChildEndpointCandidate(ctx, input, parentRequest);
        }

        // A child config can satisfy several of these filters. For example, one with both
        // `indexAdditional` and `mergeChildResponse` set is emitted as a candidate and also
        // merged.
        childrenRequests.stream()
                .filter(childRequest -> childRequest.responseParsing().indexAdditional())
                .forEach(childRequest -> emitChildEndpointCandidate(ctx, input, childRequest));

        childrenRequests.stream()
                .filter(childRequest -> childRequest.responseParsing().isBinaryParsing())
                .forEach(childRequest -> emitChildBinaryCandidate(ctx, input, childRequest));

        childrenRequests.stream()
                .filter(childRequest -> childRequest.responseParsing().mergeChildResponse())
                .forEach(childRequest -> mergeObjectWithAdditionalInfo(input, childRequest, objectMetadata));

        // Skipping only affects the document; all candidates and merges above have already run.
        if (input.skipIndexation()) {
            log.debug("Skip indexation of object: [{}] - [{}]", input.inputId(), input.parsedObject().objectId());
        } else {
            // The document receives the copied map, including any merged child fields, as its
            // updated fields.
            ctx.emitDocument(() -> ObjectDocument.builder(input).updatedFields(objectMetadata).build());
        }
    }

    /**
     * For each nested object found under the config's parsing rules, emits a request candidate
     * whose parent id is this input's id.
     */
    public void emitChildEndpointCandidate(TypedEmitter ctx, DataInput input, RequestPropertiesWrapper request) {
        try {
            List<ParsedObject> parsedObjects = extractNestedObject(request, input);
            parsedObjects.forEach(parsedObject -> {
                RequestValues updatedRequestValues = resolveParentIdKey(request, parsedObject);
                // Each nested object starts paging at the config's `indexStart`, with the endpoint
                // taken from the resolved request values.
                PaginationContext paginationContext = PaginationContext.builder()
                        .serviceUrl(nodeEndpointsWrapper.serviceUrl())
                        .endpoint(updatedRequestValues.endpoint())
                        .currentStartIndex(request.dataRequest().indexStart())
                        .batchSize(request.dataRequest().batchSize())
                        .paginationTypes(request.dataRequest().paginationType())
                        .nextLinkPage(null) //no need in recursive requests
                        .build();
                // The parent object id is carried over unchanged from the input, while the parent
                // id becomes this input's own id.
                RequestInput childEndpointInput = RequestInput.builder(request.objectType())
                        .serviceUrl(nodeEndpointsWrapper.serviceUrl())
                        .requestValues(updatedRequestValues)
                        .pageContext(paginationContext)
                        .parentObjectId(input.parentObjectId())
                        .parentId(input.inputId())
                        .build();
                ctx.emitCandidate(childEndpointInput::toCandidate);
            });
        } catch (RestParserException e) {
            // Rethrown as runtime so callers inside stream lambdas compile; `process` catches the
            // runtime form.
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    /**
     * For each nested object, emits a binary download candidate, which `BinaryProcessor` later
     * turns into stream content.
     */
    public void emitChildBinaryCandidate(TypedEmitter ctx, DataInput input, RequestPropertiesWrapper request) {
        try {
            List<ParsedObject> parsedObjects = extractNestedObject(request, input);
            parsedObjects.forEach(parsedObject -> {
                RequestValues updatedRequestValues = resolveParentIdKey(request, parsedObject);
                // Built from this input plus the resolved request values, then given the nested
                // parsed object and the child config's object type.
                BinaryInput candidate = BinaryInput.builder(input, updatedRequestValues)
                        .parentObjectId(input.parentObjectId())
                        .parsedObject(parsedObject)
                        .objectType(request.objectType())
                        .build();
                ctx.emitCandidate(candidate::toCandidate);
            });
        } catch (RestParserException e) {
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    /**
     * Fetches additional info for every nested object synchronously and concatenates the results
     * in parse order into one list. Example: two nested objects returning [a] and [b, c] store [a,
     * b, c]. No nested objects stores an empty list. Returns the same map it was given.
     */
    public Map<String, Object> mergeObjectWithAdditionalInfo(DataInput input, RequestPropertiesWrapper request,
                                                             Map<String, Object> entryUpdated) {
        try {
            List<ParsedObject> parsedObjects = extractNestedObject(request, input);
            List<Object> additionalChildResponse = new ArrayList<>();
            parsedObjects.forEach(parsedObject -> {
                try {
                    RequestValues updatedRequestValues = resolveParentIdKey(request, parsedObject);
                    PaginationContext paginationContext = PaginationContext.builder()
                            .serviceUrl(nodeEndpointsWrapper.serviceUrl())
                            .endpoint(updatedRequestValues.endpoint())
                            .currentStartIndex(request.dataRequest().indexStart())
                            .batchSize(request.dataRequest().batchSize())
                            .paginationTypes(request.dataRequest().paginationType())
                            .nextLinkPage(null) //no need in the recursive request
                            .build();

                    // Unlike candidate emission, this call happens inline, so a slow or failing
                    // child request delays or aborts the whole object.
                    List<Object> childResponse = childMergeResolver.getAdditionalInfo(request,
                            paginationContext, updatedRequestValues);
                    additionalChildResponse.addAll(childResponse);
                } catch (ClientException e) {
                    // Checked exceptions cannot leave the lambda, so both kinds are wrapped as
                    // runtime exceptions that `process` catches.
                    throw new ClientRuntimeException(e);
                } catch (RestParserException e) {
                    throw RestParserRuntimeException.create(e, e.getMessage());
                }
            });

            // `put` replaces any existing value, so when two merge children share a custom field,
            // the later one in the list wins.
            entryUpdated.put(request.responseParsing().customSolrField(), additionalChildResponse);
            return entryUpdated;
        } catch (RestParserException e) {
            throw RestParserRuntimeException.create(e, e.getMessage());
        }
    }

    /**
     * Always parses the input's original map, never the merged copy, so fields merged by one child
     * are not visible to later children.
     */
    private List<ParsedObject> extractNestedObject(RequestPropertiesWrapper request, DataInput input)
            throws RestParserException {
        return parseHandler.parseObject(
                input.parsedObject().mapObject(),
                request.responseParsing().parentIdKey(),
                request.responseParsing().parentNestedData()
        );
    }

    /**
     * Builds the request from the child config's endpoint, headers, queries, body and method, then
     * passes the nested object's id to the child request resolver to get the final values.
     */
    private RequestValues resolveParentIdKey(RequestPropertiesWrapper request, ParsedObject parsedObject) {
        RequestValues requestValues = RequestValues.builder()
                .serviceUrl(nodeEndpointsWrapper.serviceUrl())
                .endpoint(request.dataRequest().endpoint())
                .additionalHeaders(request.dataRequest().headers())
                .queries(request.dataRequest().queries())
                .body(request.dataRequest().body())
                .methodType(request.dataRequest().method())
                .build();
        return childRequestResolver.resolveAdditionalRequest(requestValues, parsedObject.objectId());
    }

}
