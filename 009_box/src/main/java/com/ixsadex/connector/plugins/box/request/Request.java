/*
 * Describes one GET call against the Box API and runs it. A builder collects the connection, a URL
 * template, the values that fill the template's path slots, and named query parameters.
 * makeRequest turns the parameters into a query string with QueryStringBuilder, expands the
 * template against the connection's base URL, sends the request, and wraps a BoxAPIException in a
 * BoxException with the send error code. request reads the response as JSON and deserializes it to
 * the caller's type, while requestStream returns the raw body, buffered.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.URLTemplate;
import com.box.sdk.http.HttpMethod;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.code.RequestErrorCode;
import com.ixsadex.connector.plugins.box.helper.GsonDeserializer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

@AutoValue
public abstract class Request {

    public abstract BoxAPIConnection connection();

    public abstract URLTemplate template();

    public abstract ImmutableList<String> values();

    public abstract ImmutableMap<String, Object> params();

    private BoxAPIResponse makeRequest() throws BoxException {
        try {
            QueryStringBuilder builder = new QueryStringBuilder();

            // Parameters are appended in the map's iteration order. An ImmutableMap keeps
            // insertion order, so the query string follows the order of the param calls. A value
            // that is not a List, String or Integer is skipped without error.
            params().entrySet().forEach((entry) -> {
                if (entry.getValue() instanceof List) {
                    // A list becomes one comma-joined value, and the joined string is URL-encoded
                    // as a whole. For example, key fields with ["id","name"] gives
                    // fields=id%2Cname.
                    builder.appendParam(entry.getKey(), (List) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    builder.appendParam(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    // The Integer is unboxed and widened, so the long overload is chosen, which
                    // writes the number in decimal.
                    builder.appendParam(entry.getKey(), (Integer) entry.getValue());
                }
            });

            // The template's placeholders are filled from values in the order they were added. The
            // query string starts with '?' when at least one parameter was appended and is empty
            // otherwise.
            URL url = template().buildWithQuery(connection().getBaseURL(), builder.toString(), values().toArray(new Object[values().size()]));
            BoxAPIRequest request = new BoxAPIRequest(connection(), url, HttpMethod.GET);
            return request.send();
        } catch (BoxAPIException e) {
            // Only BoxAPIException is caught here. The SDK exception is kept as the cause, its
            // message is copied, and the error is tagged SEND_ERROR.
            throw BoxException.builder()
                    .exception(e)
                    .message(e.getMessage())
                    .errorCode(RequestErrorCode.SEND_ERROR)
                    .build();
        }
    }

    public <T> T request(TypeToken<T> typeToken) throws BoxException {
        // This call needs the response to be a BoxJSONResponse; any other response type makes the
        // cast throw ClassCastException.
        BoxJSONResponse response = (BoxJSONResponse) makeRequest();
        String json = response.getJSON();
        return GsonDeserializer.deserialize(json, typeToken.getType());
    }

    /**
     * The stream is returned open and nothing here closes it, so closing it falls to the caller.
     */
    public InputStream requestStream() throws BoxException {
        BoxAPIResponse response = makeRequest();
        BufferedInputStream body = new BufferedInputStream(response.getBody());
        return body;
    }

    public static Builder builder() {
        return new AutoValue_Request.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder connection(BoxAPIConnection connection);

        public abstract Builder template(URLTemplate template);

        abstract ImmutableList.Builder<String> valuesBuilder();

        /**
         * Each call adds to the ordered list of template values, so the call order must match the
         * order of the template's placeholders.
         */
        public Builder value(String value) {
            valuesBuilder().add(value);
            return this;
        }

        public Builder values(List<String> values) {
            valuesBuilder().addAll(values);
            return this;
        }

        abstract ImmutableMap.Builder<String, Object> paramsBuilder();

        /**
         * Keys go into an ImmutableMap builder, so putting the same key twice, through any param
         * overload, makes build throw.
         */
        public Builder param(String key, String value) {
            paramsBuilder().put(key,value);
            return this;
        }

        public Builder param(String key, Integer value) {
            paramsBuilder().put(key,value);
            return this;
        }

        public Builder param(String key, List<String> value) {
            paramsBuilder().put(key, value);
            return this;
        }

        /**
         * Build instance of {@link Request}
         * @return instance of {@link Request}
         */
        public abstract Request build();
    }

}
