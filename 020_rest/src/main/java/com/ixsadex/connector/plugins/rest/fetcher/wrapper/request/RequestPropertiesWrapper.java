/*
 * Normalizes one configured request by wrapping its request and response settings and deriving its
 * object type, its parent type and whether it is a root of the hierarchy.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper.request;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.config.request.RequestProperties;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RequestPropertiesWrapper {
    private final DataRequestWrapper dataRequestWrapper;
    private final ResponseConfigWrapper mappingWrapper;
    private final boolean isRecursiveRequest;
    private final String objectType;
    private final String parentObjectType;
    private final boolean isRootRequest;
    private final boolean skipIndexation;

    public RequestPropertiesWrapper(RequestProperties config) {
        this.dataRequestWrapper = new DataRequestWrapper(config.requestConfiguration());
        this.mappingWrapper = new ResponseConfigWrapper(config.responseConfiguration());
        // Null becomes empty before it is lowercased and stripped, so " Orders " and "orders"
        // match as map keys and parent links.
        this.objectType = Strings.nullToEmpty(config.linkRequest().objectType()).toLowerCase().strip();
        this.parentObjectType = Strings.nullToEmpty(config.linkRequest().parentObjectType()).toLowerCase().strip();
        // A request is a root only with a non-blank type and a blank parent. Type "orders" with
        // parent "" is a root, while a blank type is never a root even when it has no parent.
        this.isRootRequest = !this.objectType.isBlank() && this.parentObjectType.isBlank();
        // The recursive and skip flags are copied as given, and nothing in this class acts on
        // them.
        this.isRecursiveRequest = config.recursiveRequest();
        this.skipIndexation = config.skipIndexation();
    }

    public DataRequestWrapper dataRequest() {
        return dataRequestWrapper;
    }

    public ResponseConfigWrapper responseParsing() {
        return mappingWrapper;
    }

    public boolean isRecursiveRequest() {
        return isRecursiveRequest;
    }

    public boolean isRootRequest() {
        return isRootRequest;
    }

    public String objectType() {
        return objectType;
    }

    public String parentObjectType() {
        return parentObjectType;
    }

    public boolean skipIndexation() {
        return skipIndexation;
    }
}
