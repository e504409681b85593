/*
 * A page of results paged by offset, with the limit, offset and total count read from JSON.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

public class PaginatedOffsetResponse<T> extends EntriesResponse<T> {

    public int limit;

    public int offset;

    @SerializedName(value = "total_count")
    public int totalCount;

    PaginatedOffsetResponse() {

    }

    /**
     * Gives the offset of the next page: limit 100 at offset 200 gives 300.
     */
    public int nextOffset() {
        return limit + offset;
    }

    /**
     * With a total count of 300, an offset of 300 is not below the total, so there is no next
     * page; with a total of 301 there is one.
     */
    public boolean hasNextPage() {
        return nextOffset() < totalCount;
    }

    @Override
    public String toString() {
        return "PaginatedOffsetResponse{" +
                "limit=" + limit +
                ", offset=" + offset +
                ", totalCount=" + totalCount +
                '}';
    }
}
