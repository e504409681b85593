/*
 * Immutable input for one parsed object taken from a request response. The `builder(ParsedObject,
 * RequestInput)` factory copies the type, service URL and parent id from the request, and stores
 * the request's endpoint as `parentEndpoint`. `build()` then derives `inputId` from these values.
 */
package com.ixsadex.connector.plugins.rest.input.request;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.connector.plugins.rest.input.ObjectInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class DataInput implements ObjectInput {
    String inputId;
    String parentId;
    String serviceUrl;
    String objectType;
    String parentEndpoint;
    ParsedObject parsedObject;
    Set<String> parentObjectId;
    boolean skipIndexation;

    /**
     * Parent object ids are not set here, so they stay null unless the caller adds them.
     */
    public static DataInputBuilder builder(ParsedObject parsedObject, RequestInput input) {
        return new DataInputBuilder()
                .parsedObject(parsedObject)
                .objectType(input.objectType())
                .serviceUrl(input.serviceUrl())
                .parentEndpoint(input.requestValues().endpoint())
                .parentId(input.inputId());
    }

    @Override
    public TypedCandidate toCandidate() {
        // The stored flag is passed on, so the shared candidate conversion can tell which objects
        // to leave out of indexing.
        return ObjectInput.super.toCandidate(skipIndexation);
    }

    public static class DataInputBuilder {
        public DataInput build() {
            // This needs a non-null parsed object. With serviceUrl "svc", endpoint "items" and
            // object id "7", the id is "svc_items_7", and any id set earlier is replaced.
            inputId(String.format("%s_%s_%s", serviceUrl, parentEndpoint, parsedObject.objectId()));

            return new DataInput(
                    inputId,
                    parentId,
                    serviceUrl,
                    objectType,
                    parentEndpoint,
                    parsedObject,
                    parentObjectId,
                    skipIndexation);
        }
    }

}
