/*
 * A page of events from an event stream, carrying the chunk size and the position to read from
 * next.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

public class PaginatedStreamResponse extends EntriesResponse<Event> {
    @SerializedName(value = "chunk_size")
    public int chunkSize;

    @SerializedName(value = "next_stream_position")
    public String nextStreamPosition;

    PaginatedStreamResponse() {

    }

    /**
     * Reports another page while the chunk size is non-zero or entries is non-empty, so paging
     * stops only on a chunk size of 0 with no entries. entries must not be null, or this throws.
     */
    public boolean hasNextPage() {
        return (this.chunkSize != 0 || !this.entries.isEmpty());
    }

    @Override
    public String toString() {
        return "PaginatedStreamResponse{" +
                "chunkSize=" + chunkSize +
                ", nextStreamPosition='" + nextStreamPosition + '\'' +
                ", entries='" + entries.size() + '\'' +
                '}';
    }
}
