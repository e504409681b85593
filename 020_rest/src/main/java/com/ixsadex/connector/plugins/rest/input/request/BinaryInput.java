/*
 * Immutable request inputs for binary content. The hand-written builder `build()` always
 * recomputes `inputId` from `serviceUrl`, the endpoint in `requestValues` and, when present, the
 * parsed object's id, so any `inputId` set on the builder is overwritten. `requestValues` must
 * therefore be set before `build()`, including when starting from `builder(String)`.
 */
package com.ixsadex.connector.plugins.rest.input.request;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.input.RestInput;

import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class BinaryInput implements RestInput {
    String inputId;
    String parentId;
    String serviceUrl;
    String objectType;
    ParsedObject parsedObject;
    RequestValues requestValues;
    Set<String> parentObjectId;

    /**
     * Without a parsed object, it returns a new wrapper on each call, with empty map data and the
     * input's own id as object id.
     */
    public ParsedObject parsedObject() {
        if (parsedObject == null) {
            //its direct input thats not from parse so wrap with empty metadata and id
            return ParsedObject.builder().mapObject(Collections.emptyMap()).objectId(inputId).build();
        }
        return parsedObject;
    }

    /**
     * For a root input, the object type doubles as the parent id, and the parent object ids start
     * as an empty set.
     */
    public static BinaryInputBuilder builder(String objectType) {
        return new BinaryInputBuilder()
                .objectType(objectType)
                .parentId(objectType)
                .parentObjectId(Collections.emptySet());
    }

    /**
     * Links the binary input to the data input it came from: that input's id becomes the parent
     * id, and its service URL is reused.
     */
    public static BinaryInputBuilder builder(DataInput input, RequestValues requestValues) {
        return new BinaryInputBuilder()
                .serviceUrl(input.serviceUrl())
                .parentId(input.inputId())
                .requestValues(requestValues);
    }

    public static class BinaryInputBuilder {
        public BinaryInput build() {
            // For serviceUrl "svc", endpoint "files" and object id "42", this yields
            // "svc_files_42_binary", or "svc_files_binary" when there is no parsed object.
            String objectIdPortion = parsedObject != null ? "_" + parsedObject.objectId() : "";
            inputId(String.format("%s_%s%s_binary", serviceUrl, requestValues.endpoint(), objectIdPortion));

            return new BinaryInput(
                    inputId,
                    parentId,
                    serviceUrl,
                    objectType,
                    parsedObject,
                    requestValues,
                    parentObjectId);
        }
    }

}
