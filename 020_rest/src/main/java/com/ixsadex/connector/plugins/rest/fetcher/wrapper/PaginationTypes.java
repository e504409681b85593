/*
 * Enumerates the pagination styles a data request can use. Each style pairs a display name, taken
 * from the nested string constants, with a numeric value. DataRequestWrapper chooses the constant
 * from its resolved pagination settings.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum PaginationTypes {
    UNKNOWN(Pagination.UNKNOWN, -100),
    NEXT_PAGE(Pagination.NEXT_PAGE, 1),
    BATCH_SIZE(Pagination.BATCH_SIZE, 2);

    private final int paginationTypeValue;
    private final String displayName;

    public static class Pagination {
        public static final String UNKNOWN = "UNKNOWN";
        public static final String BATCH_SIZE = "BATCH_SIZE";
        public static final String NEXT_PAGE = "NEXT_PAGE";
    }

    PaginationTypes(final String displayName, final int typeValue) {
        this.paginationTypeValue = typeValue;
        this.displayName = displayName;
    }

    /**
     * Returns the numeric pagination value, for example 2 for BATCH_SIZE and -100 for UNKNOWN.
     */
    public int getMethodTypeValue() {
        return paginationTypeValue;
    }

    public String getDisplayName() {
        return displayName;
    }
}
