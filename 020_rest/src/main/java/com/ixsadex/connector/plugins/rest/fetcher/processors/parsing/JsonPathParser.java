/*
 * Static wrappers around JsonPath that turn a response stream into a parsed JSON tree and read
 * values from that tree by path expression. Failures are mapped to RestParserException.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import com.google.common.base.Strings;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonPathParser {

    private JsonPathParser() {
    }

    /**
     * Reads the whole stream as JSON through the root expression. Only IOException is turned into
     * RestParserException; other exceptions pass through unchanged.
     */
    static Object parseInputStream(InputStream inputStream) throws RestParserException {
        try {
            Object parsedResponse = JsonPath.read(inputStream, "$");
            log.trace("Parsed InputStream response with expression $ - {}", parsedResponse);
            return parsedResponse;
        } catch (IOException e) {
            throw RestParserException.create(String.format("Error parsing response with expression $ - %s", e.getMessage()));
        }
    }

    public static Object parseObject(Object objectResponse, String expression) throws RestParserException {
        try {
            // A null or empty expression selects the whole object.
            if (Strings.isNullOrEmpty(expression)) {
                expression = "$";
            }
            Object parsedObject = JsonPath.read(objectResponse, expression);
            log.trace("Parsed Object with expression $ - {}", parsedObject);
            return parsedObject;
        } catch (PathNotFoundException e) {
            log.warn("Parsed object with expression {} - {}", expression, e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("Parsed object with expression {} - {}", expression, e.getMessage());
            throw RestParserException.create(String.format("Error parsing object with expression %s - %s", expression, e.getMessage()));
        }
    }
}
