/*
 * Holds the outcome of one fetch in final fields: the HTTP status, the response metadata map and
 * the content, whose type depends on the path WebClient took.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import java.util.Map;

public class WebClientResponse {
    private final int status;
    /**
     * Null when WebClient saw a status outside 200 to 300, since it then skips parsing the
     * metadata.
     */
    private final Map<String, Object> respMetadata;
    /**
     * A jsoup Document for parseable MIME types, the raw entity stream for other types, or null
     * when the body was dropped for size or status.
     */
    private final Object content;

    public WebClientResponse(int status) {
        this(status, null, null);
    }

    public WebClientResponse(int status, Map<String, Object> respMetadata) {
        this(status, respMetadata, null);
    }

    public WebClientResponse(int status, Map<String, Object> respMetadata, Object content) {

        this.status = status;
        this.respMetadata = respMetadata;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, Object> getRespMetadata() {
        return respMetadata;
    }

    public Object getContent() {
        return content;
    }
}
