/*
 * Sends one HTTP request described by a BinaryDataInput and emits the raw response body as a
 * single content item, typed by the response's Content-Type header. process issues the request
 * through RestClient and hands the response to InnerProcessor. InnerProcessor takes the body
 * stream and content type when it is built, then builds the content from the input's ids,
 * parsed-object fields and metadata. A ClientException from the request or from emitting is logged
 * and turned into an error for the input, and the emitter's result is returned either way.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.provider.RestClient;
import com.ixsadex.connector.plugins.rest.fetcher.document.fields.ObjectFieldsBuilder;
import com.ixsadex.connector.plugins.rest.input.BinaryDataInput;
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

@Slf4j
public class BinaryDataProcessor extends Processor<BinaryDataInput> {

  /**
   * Used for exactly one request per input; the HTTP method comes from the input's own request
   * values.
   */
  private final RestClient client;

  @Inject
  public BinaryDataProcessor(final RestClient restApiClient) {
    this.client = restApiClient;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final BinaryDataInput input) {

    try {
      // Request failures and emit failures both arrive at the catch below as ClientException,
      // because emitContent rewraps ContentEmitException.
      final Response response = processRequest(input);
      final InnerProcessor innerProcess = new InnerProcessor(ctx, input, response);
      innerProcess.process();
    } catch (final ClientException ex) {

      log.error("Error performing request for input [{} - endpoint {}]", input.inputId(),
          input.requestValues().endpoint(), ex);
      // The failure is recorded as an error for this input instead of being rethrown, so process
      // still returns the emitter's result.
      ctx.emitError(input, ex.getMessage());
    }

    return ctx.newResult();
  }

  private Response processRequest(final BinaryDataInput input) throws ClientException {
    // No page resolution here: the stored request values are sent as they are, since binary data
    // is fetched in one request.
    return client.request(input.requestValues().methodType(), input.requestValues());
  }

  class InnerProcessor {

    private final TypedEmitter ctx;
    private final BinaryDataInput input;
    /**
     * The body stream is handed to the content unread; the emitter is what consumes it.
     */
    private final InputStream inputStream;
    private final String contentType;

    InnerProcessor(final TypedEmitter ctx, final BinaryDataInput input, final Response response) {
      this.ctx = ctx;
      this.input = input;
      // A response without a body stream throws the unchecked ClientRuntimeException, which the
      // catch in process does not handle, so it propagates out of process.
      this.inputStream = response.getInputStream()
          .orElseThrow(() -> new ClientRuntimeException("Invalid response, it does not contain a stream"));
      // Only the first header value is checked. A missing header, an empty list or an empty first
      // value all give null. For example, the values ["", "text/plain"] give null, because the
      // non-empty second value is never looked at.
      this.contentType = Optional.ofNullable(response.getHeaders().values().get("Content-Type"))
          .flatMap(list -> list.stream().findFirst().filter(s -> !s.isEmpty())).orElse(null);
    }

    void process() throws ClientException {
      emitContent();
    }

    public void emitContent() throws ClientException {
      try {
        final TypedInputStreamContent content = buildContent();
        log.debug("Emitting content {} with Content-Type [{}]", input.requestValues().endpoint(), contentType);
        // The supplier hands over the content built above. A ContentEmitException is rewrapped so
        // that process handles it the same way as a failed request.
        ctx.emitContentOrThrow(() -> content);
      } catch (final ContentEmitException ex) {
        throw ClientException.create(ex.getMessage(), ex);
      }
    }

    /**
     * The fields merged into the content come from the parsed object's map and id plus the input's
     * parent object id; the metadata comes from the input.
     */
    private TypedInputStreamContent buildContent() {
      return TypedInputStreamContentBuilder.builder()
          .id(input.inputId())
          .parentId(input.parentId())
          .contentType(contentType)
          .fields(c -> c.merge(
              ObjectFieldsBuilder.builder()
                  .mapObject(input.parsedObject().mapObject())
                  .objectId(input.parsedObject().objectId())
                  .parentObjectId(input.parentObjectId())
                  .build()
          ))
          .metadata(input.toItemMetadata())
          .inputStream(inputStream)
          .build();
    }
  }
}
