/*
 * Derives pagination state from a parsed JSON response. The next-page link is read at the
 * configured pagination key, and a stop flag comes from comparing the value at a configured key
 * with a configured value. Both results are packed into a PageValues for the caller.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonPaginationParser {

    public PageValues parsePaginationValues(Object extractedData, DataRequestWrapper wrapper) {
        String nextPageUrl = parseNexPageURL(extractedData, wrapper.paginationKey());
        boolean stopConditionByBatchSize = this.stopPagination(extractedData, wrapper);
        return PageValues.builder()
                .nextPageLink(nextPageUrl)
                .stopPaginationByBatchSize(stopConditionByBatchSize)
                .build();
    }

    /**
     * Returns null when no pagination path is set, the path is absent, the value is not a string,
     * or reading fails. Only a string value is returned as the link.
     */
    public String parseNexPageURL(Object extractedData, String paginationPath) {
        try {
            if (Strings.isNullOrEmpty(paginationPath)) {
                return null;
            }

            Object parseNextPage = JsonPathParser.parseObject(extractedData, paginationPath);
            if (parseNextPage == null) {
                log.warn("No value found for path key: {}", paginationPath);
                return null;
            }
            if (parseNextPage instanceof String) {
                return parseNextPage.toString();
            } else {
                log.warn("NextPageURL detected is not a string. Path: {}, Data: {}", paginationPath, parseNextPage);
            }
        } catch (RestParserException e) {
            log.warn("Seems last page was found, nextPageURL was not found for path: {}. Error: {}", paginationPath, e.getMessage());
        }
        return null;
    }

    /**
     * Yields true whenever the stop condition is not fully configured or cannot be read from the
     * response.
     */
    private boolean stopPagination(Object extractedData, DataRequestWrapper wrapper) {
        String configuredStopConditionKey = wrapper.stopConditionKey();
        String configuredStopConditionValue = wrapper.stopConditionValue();
        if (Strings.isNullOrEmpty(configuredStopConditionKey) || Strings.isNullOrEmpty(configuredStopConditionValue)) {
            return true;
        }

        try {
            Object responseStopConditionValue = JsonPathParser.parseObject(extractedData, configuredStopConditionKey);
            if (responseStopConditionValue == null) {
                log.warn("The stop condition was not found in the response. Path: {}", configuredStopConditionKey);
                return true;
            }
            // The comparison ignores case and uses the response value's text. For example, a
            // configured "false" matches both a JSON boolean false and the string "FALSE".
            return configuredStopConditionValue.equalsIgnoreCase(responseStopConditionValue.toString());
        } catch (RestParserException e) {
            log.warn("The stop condition was not found in the response. Path: {}, {}", configuredStopConditionKey, e.getMessage());
            return true;
        }
    }


}
