/*
 * Reads a JSON response stream and returns the string value found at the given path.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import com.ixsadex.connector.plugins.rest.exception.RestParserException;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AccessTokenParser {

    public String parseResponse(InputStream inputStream, String path) throws RestParserException {
        Object parsedResponse = JsonPathParser.parseInputStream(inputStream);
        Object extractedObject = JsonPathParser.parseObject(parsedResponse, path);

        // A missing path gives null, and a number or object is not a String, so both fall through
        // to the empty-string result. An empty path reads the root.
        if (extractedObject instanceof String) {
            return (String) extractedObject;
        }

        log.info("Token not found");
        return "";
    }
}
