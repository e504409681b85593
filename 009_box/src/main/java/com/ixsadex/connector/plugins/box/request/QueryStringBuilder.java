package com.ixsadex.connector.plugins.box.request;

import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the query string part of a URL.
 */
public class QueryStringBuilder {
    /**
     * Holds the query string including its leading '?' once any parameter has been added.
     */
    private final StringBuilder stringBuilder;

    /**
     * The constructor.
     */
    public QueryStringBuilder() {
        this.stringBuilder = new StringBuilder();
    }

    /**
     * The constructor.
     * @param existing The existing query string.
     */
    public QueryStringBuilder(String existing) {
        if (existing == null) {
            this.stringBuilder = new StringBuilder();
        } else {
            this.stringBuilder = new StringBuilder(existing);
        }
    }

    /**
     * Appends a query parameter to the query string being built.
     * @param key    the parameter key.
     * @param fields the parameter value.
     * @return a reference to this QueryStringBuilder for method chaining.
     */
    public QueryStringBuilder appendParam(String key, List<String> fields) {
        final StringBuilder valuesBuilder = new StringBuilder();
        fields.forEach(field -> {
            valuesBuilder.append(field);
            valuesBuilder.append(",");
        });
        if (valuesBuilder.length() > 0) {
            valuesBuilder.deleteCharAt(valuesBuilder.length() - 1);
        }
        return appendParam(key, valuesBuilder.toString());
    }

    /**
     * Appends a query parameter to the query string being built.
     * @param key   the parameter key.
     * @param value the parameter value.
     * @return a reference to this QueryStringBuilder for method chaining.
     */
    public QueryStringBuilder appendParam(String key, String value) {
        // The first parameter opens the query with '?' and every later one is joined with '&',
        // e.g. "?limit=100&offset=0".
        if (this.stringBuilder.length() == 0) {
            this.stringBuilder.append('?');
        } else {
            this.stringBuilder.append('&');
        }
        // Only the value is URL-encoded; the key is appended raw.
        this.stringBuilder.append(key);
        this.stringBuilder.append('=');
        this.stringBuilder.append(encode(value));
        return this;
    }

    /**
     * Appends a query parameter to the query string being built.
     * @param key   the parameter key.
     * @param value the parameter value.
     * @return a reference to this QueryStringBuilder for method chaining.
     */
    public QueryStringBuilder appendParam(String key, long value) {
        return appendParam(key, Long.toString(value));
    }

    /**
     * Appends the query string to a URL to form a new URL.
     * @param url the URL to which to append the query string.
     * @return the URL with the query string added to it.
     */
    public URL addToURL(URL url) throws MalformedURLException {
        String urlFile = url.getQuery();
        if (urlFile == null || urlFile.equals("")) {
            String newUrlFile =  url.toString() + this.toString();
            return new URL(newUrlFile);
        }
        return new URL(url.toString().replace(urlFile, this.toString()));
    }

    /**
     * Return query string as String.
     */
    public String toString() {
        return this.stringBuilder.toString();
    }

    /**
     * Encode string.
     */
    private String encode(String unencoded) {
        try {
            // UTF-8 is always supported, so the wrapped exception is not expected in practice.
            return URLEncoder.encode(unencoded, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw BoxRuntimeException.builder()
                    .exception(ex)
                    .message(ex.getMessage())
                    .build();
        }
    }
}
