/*
 * Builds the query parameters of the next page in one of two ways. The next-URL way reads the raw
 * query of the page context's next link, splits it on '&' and then on the first '=', URL-decodes
 * each value and lays the result over a copy of the current queries, so a key found in the link
 * replaces that key's whole value list. The start-index way walks the current queries and swaps
 * values exactly equal to ${LW_INDEX_START} or ${LW_BATCH_SIZE} for numbers.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.exception.RestRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NextPageQueryParamsResolver {

    private static final Logger logger = LoggerFactory.getLogger(NextPageQueryParamsResolver.class);

    private static final String LW_INDEX_START = "${LW_INDEX_START}";

    private static final String LW_BATCH_SIZE = "${LW_BATCH_SIZE}";

    /**
     * Example: queries {q:[x], page:[1]} and the link "/items?page=2&page=3" give {q:[x], page:[2,
     * 3]}, while a link without a query leaves the queries as they were.
     */
    public Map<String, List<String>> updateQueryParamsNextPageByNextUrl(Map<String, List<String>> queries,
                                                                        PaginationContext pageContext) {
        Map<String, List<String>> updatedQueryValues = decodeQueryParams(pageContext);
        Map<String, List<String>> newQueryParams = new HashMap<>();
        // Keep the original queries, but let the ones from the next page link overwrite them
        Map<String, List<String>> mainRequestOldQueries = new HashMap<>(queries);
        // The copy is shallow, so untouched keys still share their value lists with the caller's
        // map.
        removeOldQueryWithSameKey(mainRequestOldQueries, updatedQueryValues);
        newQueryParams.putAll(mainRequestOldQueries);
        newQueryParams.putAll(updatedQueryValues);
        return newQueryParams;
    }

    private void removeOldQueryWithSameKey(Map<String, List<String>> old,
                                          Map<String, List<String>> current) {
        current.keySet().forEach(old::remove);
    }

    /**
     * Only whole values equal to a placeholder are swapped, so "page${LW_INDEX_START}" stays as
     * is. Example: {start:[${LW_INDEX_START}], limit:[${LW_BATCH_SIZE}]} with batch size 50 and
     * index 100 gives {start:[100], limit:[50]}.
     */
    public Map<String, List<String>> updateQueryParamsNextPageByStartIndex(Map<String, List<String>> queries,
                                                                           int batchSize,
                                                                           int newIndexStart) {
        Map<String, List<String>> updatedQueryValues = new HashMap<>();
        queries.forEach((key, list) -> list.forEach(value -> {
            if (LW_INDEX_START.equals(value)) {
                addQueryValue(updatedQueryValues, key, String.valueOf(newIndexStart));
            } else if (LW_BATCH_SIZE.equals(value)) {
                addQueryValue(updatedQueryValues, key, String.valueOf(batchSize));
            } else {
                addQueryValue(updatedQueryValues, key, value);
            }
        }));
        return updatedQueryValues;
    }

    private void addQueryValue(Map<String, List<String>> map, String key, String value) {
        if (map.containsKey(key)) {
            map.get(key).add(value);
        } else {
            List<String> list = new ArrayList<>();
            list.add(value);
            map.put(key, list);
        }
    }

    private Map<String, List<String>> decodeQueryParams(PaginationContext pageContext) {
        List<String> queryPairs = getQueryPairs(pageContext);
        Map<String, List<String>> updatedQueries = new HashMap<>();
        queryPairs.forEach(param -> {
            try {
                // The pair is split on the first '=' only, so "a=b=c" yields key "a" and value
                // "b=c", and the key itself is not decoded.
                int index = param.indexOf("=");
                if (index == -1) {
                    // Query params without a value are skipped
                    return;
                }
                String key = param.substring(0, index);
                String value = decode(param.substring(index + 1));

                // Repeat query param support
                if (updatedQueries.containsKey(key)) {
                    List<String> updatedValues = updatedQueries.get(key);
                    updatedValues.add(value);
                    updatedQueries.put(key, updatedValues);
                } else {
                    List<String> newValue = new ArrayList<>();
                    newValue.add(value);
                    updatedQueries.put(key, newValue);
                }
            } catch (UnsupportedEncodingException e) {
                throw RestRuntimeException.create(e, String.format(
                        "Error decoding the query param: %s from URL %s", param, pageContext.nextLinkPage()));
            }
        });
        return updatedQueries;
    }

    /**
     * URLDecoder also turns '+' into a space, following form encoding.
     */
    private String decode(String value) throws UnsupportedEncodingException {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
    }

    private List<String> getQueryPairs(PaginationContext pageContext) {
        try {
            // No link means no override, which leaves the caller's queries as the full result.
            if (Strings.isNullOrEmpty(pageContext.nextLinkPage())) {
                return Collections.emptyList();
            }
            URI uri = URI.create(pageContext.nextLinkPage());
            // The raw query keeps percent escapes, so an encoded '&' inside a value does not split
            // the pair before decoding.
            if (Strings.isNullOrEmpty(uri.getRawQuery())) {
                return Collections.emptyList();
            }
            return Arrays.asList(uri.getRawQuery().split("&"));
        } catch (IllegalArgumentException e) {
            throw RestRuntimeException.create(e, String.format(
                    "Error getting the query params from URL %s", pageContext.nextLinkPage()));
        }
    }
}
