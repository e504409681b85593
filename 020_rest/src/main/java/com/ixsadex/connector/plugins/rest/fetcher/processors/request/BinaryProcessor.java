/*
 * Sends the HTTP request described by a binary input through the REST client and emits the
 * response body as a single typed stream content item. `process` runs the request, then hands the
 * response to a per-request `InnerProcessor`. That helper captures the body stream and the first
 * Content-Type header value, builds the content from the input's parsed object, ids and metadata,
 * and emits it. Client failures, including emit failures rewrapped as `ClientException`, are
 * logged and reported as an error for the input. Either way the emitter's `newResult()` is
 * returned.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.request;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.provider.RestClient;
import com.ixsadex.connector.plugins.rest.fetcher.document.fields.ObjectFieldsBuilder;
import com.ixsadex.connector.plugins.rest.input.request.BinaryInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.InputStream;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Responsible for processing download documents API response and create content.
 */
@Slf4j
public class BinaryProcessor extends Processor<BinaryInput> {

    /**
     * Client injected once and shared by every call to `process`.
     */
    private final RestClient client;

    @Inject
    public BinaryProcessor(RestClient restApiClient) {
        this.client = restApiClient;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, BinaryInput input) {
        try {
            Response response = processRequest(input);
            InnerProcessor innerProcess = new InnerProcessor(ctx, input, response);
            innerProcess.process();
        } catch (ClientException e) {
            log.error("Error performing request for input [{} - endpoint {}]",
                    input.inputId(), input.requestValues().endpoint(), e);
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private Response processRequest(BinaryInput input) throws ClientException {
        // The method type is read from the request values and passed alongside those same values.
        return client.request(input.requestValues().methodType(), input.requestValues());
    }

    /**
     * Non-static inner class created once per response. It pulls the stream and content type out
     * of the response up front, so a response without a stream fails before anything is built or
     * emitted.
     */
    class InnerProcessor {
        private final TypedEmitter ctx;
        private final BinaryInput input;
        private final InputStream inputStream;
        private final String contentType;

        InnerProcessor(TypedEmitter ctx, BinaryInput input, Response response) {
            this.ctx = ctx;
            this.input = input;
            // `ClientRuntimeException` is unchecked, so the `ClientException` catch in `process`
            // does not handle it and it leaves `process`.
            this.inputStream = response.getInputStream()
                    .orElseThrow(() -> new ClientRuntimeException("Invalid response, it does not contain a stream"));
            // Uses only the first value under the exact key "Content-Type"; an absent header, an
            // empty list or an empty first value all yield null. Example: values ["",
            // "text/plain"] give null, because the filter runs after `findFirst` and never reaches
            // the second value.
            this.contentType = Optional.ofNullable(response.getHeaders().values().get("Content-Type"))
                    .flatMap(list -> list.stream().findFirst().filter(s -> !s.isEmpty()))
                    .orElse(null);
        }

        void process() throws ClientException {
            emitContent();
        }

        /**
         * `ContentEmitException` is converted to `ClientException` so that `process` needs only
         * one catch to log it and emit an error.
         */
        public void emitContent() throws ClientException {
            try {
                TypedInputStreamContent content = buildContent();
                log.debug("Emitting content from {} with Content-Type [{}] for input [{}]",
                        input.requestValues().endpoint(), contentType, input.parsedObject().objectId());
                // The supplier returns content that was already built, so building happens before
                // the debug log and before emission.
                ctx.emitContentOrThrow(() -> content);
            } catch (ContentEmitException e) {
                throw ClientException.create(e.getMessage(), e);
            }
        }

        /**
         * The stream is handed over unread; the object fields come from the input's parsed object
         * and ids and are merged into the builder's fields.
         */
        private TypedInputStreamContent buildContent() {
            return TypedInputStreamContentBuilder.builder()
                    .id(input.inputId())
                    .parentId(input.parentId())
                    .contentType(contentType)
                    .fields(c -> c.merge(ObjectFieldsBuilder.builder()
                                        .mapObject(input.parsedObject().mapObject())
                                        .objectId(input.parsedObject().objectId())
                                        .parentObjectId(input.parentObjectId())
                                        .objectType(input.objectType())
                                    .build()))
                    .metadata(input.toItemMetadata())
                    .inputStream(inputStream)
                    .build();
        }
    }

}
