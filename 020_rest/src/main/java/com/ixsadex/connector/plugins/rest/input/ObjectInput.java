/*
 * Contract for an input built from a parsed REST object, exposing that object and its parent
 * object ids.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;

import java.util.Set;

public interface ObjectInput extends RestInput {
    ParsedObject parsedObject();

    Set<String> parentObjectId();
}
