/*
 * Turns one configured data request into ready-to-use values: method, endpoint, body, headers,
 * grouped query parameters and pagination settings. The constructor gives each pagination field a
 * default (an empty string or 0) when its config section is missing. It then derives the
 * pagination type from those resolved values, so setupPaginationType must run after them. Getters
 * only return the stored fields.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.DataRequestProperties;
import com.ixsadex.connector.plugins.rest.config.HeadersProperties;
import com.ixsadex.connector.plugins.rest.config.pagination.PaginationByBatchSize;
import com.ixsadex.connector.plugins.rest.config.pagination.PaginationByNextPageUrl;
import com.ixsadex.connector.plugins.rest.config.pagination.PaginationProperties;
import com.ixsadex.connector.plugins.rest.config.types.HttpMethodTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataRequestWrapper {
    private final HttpMethodTypes methodType;
    private final String endpoint;
    private final Map<String, String> headers;
    private final Map<String, List<String>> queries;
    private final String body;
    private final String paginationKey;
    private final int indexStart;
    private final int batchSize;
    private final String stopConditionKey;
    private final String stopConditionValue;
    private final PaginationTypes paginationType;

    public DataRequestWrapper(final DataRequestProperties dataRequestProperties) {
        // Collectors.toMap throws IllegalStateException when two headers share a key, so duplicate
        // header keys fail construction. Unlike queries, headers keep a single value per key.
        this.headers = dataRequestProperties.headers().stream()
                .collect(Collectors.toMap(HeadersProperties::headerKey, HeadersProperties::headerValue));
        this.queries = getQueriesFromDataRequest(dataRequestProperties);
        // Enum.valueOf throws IllegalArgumentException unless the configured method name matches
        // an HttpMethodTypes constant exactly, including case.
        this.methodType = HttpMethodTypes.valueOf(dataRequestProperties.httpMethod());
        this.endpoint = dataRequestProperties.endpoint();
        // A missing body becomes an empty string, so body() never returns null.
        this.body = Optional.ofNullable(dataRequestProperties.bodyRequest())
                .orElse("");

        // Each pagination field walks the optional chain and falls back to its default when any
        // link is null: the pagination section, the specific pagination section, or the value
        // itself.
        this.paginationKey = Optional.ofNullable(dataRequestProperties)
                .map(DataRequestProperties::pagination)
                .map(PaginationProperties::paginationByNextUrl)
                .map(PaginationByNextPageUrl::paginationKey)
                .orElse("");

        // Batch start index and batch size fall back to 0. A batch size of 0 later keeps the type
        // from becoming BATCH_SIZE.
        this.indexStart = Optional.ofNullable(dataRequestProperties)
                .map(DataRequestProperties::pagination)
                .map(PaginationProperties::paginationByBatchSize)
                .map(PaginationByBatchSize::indexStart)
                .orElse(0);

        this.batchSize = Optional.ofNullable(dataRequestProperties)
                .map(DataRequestProperties::pagination)
                .map(PaginationProperties::paginationByBatchSize)
                .map(PaginationByBatchSize::batchSize)
                .orElse(0);

        this.stopConditionKey = Optional.ofNullable(dataRequestProperties)
                .map(DataRequestProperties::pagination)
                .map(PaginationProperties::paginationByBatchSize)
                .map(PaginationByBatchSize::paginationStopConditionKey)
                .orElse("");

        this.stopConditionValue = Optional.ofNullable(dataRequestProperties)
                .map(DataRequestProperties::pagination)
                .map(PaginationProperties::paginationByBatchSize)
                .map(PaginationByBatchSize::paginationStopConditionValue)
                .orElse("");

        // Must stay after the paginationKey and batchSize assignments, because setupPaginationType
        // reads them through the getters. If it ran earlier, paginationKey would still be null and
        // the isEmpty check would fail.
        this.paginationType = setupPaginationType(dataRequestProperties);
    }

    public HttpMethodTypes method() {
        return methodType;
    }

    public String endpoint() {
        return endpoint;
    }

    public String body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Map<String, List<String>> queries() {
        return queries;
    }

    // Groups the configured queries by key, so that a query key with multiple values maps to a list of all its values.
    private Map<String, List<String>> getQueriesFromDataRequest(final DataRequestProperties dataRequestProperties) {
        // Example: queries a=1, b=2, a=3 yield {a=[1, 3], b=[2]}. Values keep their configured
        // order within a key, while key order in the HashMap is unspecified.
        final Map<String, List<String>> pulledQueries = new HashMap<>();

        dataRequestProperties.queries().forEach(query -> {
            // Key already seen: append the value to its list.
            if (pulledQueries.containsKey(query.queryKey())) {
                pulledQueries.get(query.queryKey()).add(query.queryValue());
            } else {
                // First occurrence of the key: start a new list.
                final List<String> newQueryValue = new ArrayList<>(Collections.singletonList(query.queryValue()));
                pulledQueries.put(query.queryKey(), newQueryValue);
            }
        });

        return pulledQueries;
    }

    public String paginationKey() {
        return paginationKey;
    }

    public int indexStart() {
        return indexStart;
    }

    public int batchSize() {
        return batchSize;
    }

    public String stopConditionKey() {
        return stopConditionKey;
    }

    public String stopConditionValue() {
        return stopConditionValue;
    }

    public PaginationTypes paginationType() {
        return paginationType;
    }

    /**
     * Next-page pagination wins when both sections are configured. Each style also needs its
     * resolved value to be usable: a non-empty key, or a batch size above 0. For example, a batch
     * section with batchSize 50 and no next-url section gives BATCH_SIZE. A next-url section with
     * an empty key plus batchSize 0 gives UNKNOWN.
     */
    private PaginationTypes setupPaginationType(final DataRequestProperties config) {
        final PaginationProperties pagination = config.pagination();
        if (pagination == null) {
            return PaginationTypes.UNKNOWN;
        }
        if (pagination.paginationByNextUrl() != null && !this.paginationKey().isEmpty()) {
            return PaginationTypes.NEXT_PAGE;
        }

        if (pagination.paginationByBatchSize() != null && this.batchSize() > 0) {
            return PaginationTypes.BATCH_SIZE;
        }
        return PaginationTypes.UNKNOWN;
    }
}
