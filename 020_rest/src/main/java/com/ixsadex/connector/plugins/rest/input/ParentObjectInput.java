/*
 * Immutable input for a single object parsed from an endpoint's response, linked to the
 * EndpointInput it came from. builder(parsedObject, input) copies the endpoint key, service URL
 * and endpoint from that input and takes its inputId as parentId. build() then always recomputes
 * inputId from these values.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder(builderClassName = "ParentObjectInputBuilder")
@Value
@Accessors(fluent = true)
public class ParentObjectInput implements ObjectInput {
    private final String inputId, parentId, serviceUrl, uniqueEndpointKey, parentEndpoint;
    private final ParsedObject parsedObject;
    private final Set<String> parentObjectId;

    /**
     * parentObjectId is not set here and stays null unless the caller sets it on the builder.
     */
    public static ParentObjectInputBuilder builder(final ParsedObject parsedObject, EndpointInput input) {
        return new ParentObjectInputBuilder()
                .parsedObject(parsedObject)
                .uniqueEndpointKey(input.uniqueEndpointKey())
                .serviceUrl(input.serviceUrl())
                .parentEndpoint(input.requestValues().endpoint())
                .parentId(input.inputId());
    }

    public static class ParentObjectInputBuilder {

        // The input id is always derived from the service url, the parent endpoint and the object id
        public ParentObjectInput build() {
            // There is no random part, so object 42 from "svc" and "/users" is always
            // "svc_/users_42". parsedObject must be set, or objectId() fails.
            inputId(String.format("%s_%s_%s", serviceUrl, parentEndpoint, parsedObject.objectId()));

            return new ParentObjectInput(inputId, parentId, serviceUrl, uniqueEndpointKey, parentEndpoint, parsedObject, parentObjectId);
        }
    }
}
