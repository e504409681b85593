/*
 * Describes one object parsed from a child endpoint's response as an immutable Lombok value. The
 * factory copies the service URL and endpoint key from the child endpoint input that fetched the
 * object. It records that input's endpoint as childEndpoint and its id as parentId. build() then
 * derives a repeatable id.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;

import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
@EqualsAndHashCode
@ToString
public final class ChildObjectInput implements ObjectInput {
    private final String inputId;
    private final String parentId;
    private final String serviceUrl;
    private final String uniqueEndpointKey;
    private final String childEndpoint;
    private final ParsedObject parsedObject;
    /**
     * The factory does not set this, so it stays null unless set on the builder.
     */
    private final Set<String> parentObjectId;


    public static ChildObjectInputBuilder builder(ParsedObject parsedObject, ChildEndpointInput parentInput) {
        return new ChildObjectInputBuilder()
            .parsedObject(parsedObject)
            .uniqueEndpointKey(parentInput.uniqueEndpointKey())
            .serviceUrl(parentInput.serviceUrl())
            .childEndpoint(parentInput.requestValues().endpoint())
            .parentId(parentInput.inputId());
    }


    public static class ChildObjectInputBuilder {
        // The input id is always derived from service url, endpoint and object id
        public ChildObjectInput build() {
            // There is no random part, so the same object from the same endpoint always gets the
            // same id: "svc", "items" and object id "42" give svc_items_42. parsedObject must be
            // set.
            this.inputId = String.format("%s_%s_%s", this.serviceUrl, this.childEndpoint, this.parsedObject.objectId());
            return new ChildObjectInput(this.inputId,
                                        this.parentId,
                                        this.serviceUrl,
                                        this. uniqueEndpointKey,
                                        this.childEndpoint,
                                        this.parsedObject,
                                        this.parentObjectId);
        }
    }

}
