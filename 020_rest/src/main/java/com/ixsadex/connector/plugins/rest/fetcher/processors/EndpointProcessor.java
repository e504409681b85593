/*
 * Fetches one page of a top-level endpoint and splits the JSON response into objects. Each object
 * is emitted as a ParentObjectInput candidate, and an EndpointInput for the next page is emitted
 * when the resolver finds one. process resolves the page-specific request values and sends the
 * request. It then builds an InnerProcessor, which looks up the endpoint's root request
 * configuration by key and parses with its data path and id. Client and parser exceptions are
 * logged and emitted as errors for the input, and the emitter's result is returned after them.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.provider.RestClient;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.exception.RestParserRuntimeException;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonResponseParseHandler;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.PageValues;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParseContext;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedResponse;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PageRequestValuesResolver;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RootRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ServiceEndpointsWrapper;
import com.ixsadex.connector.plugins.rest.input.EndpointInput;
import com.ixsadex.connector.plugins.rest.input.ParentObjectInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EndpointProcessor extends Processor<EndpointInput> {

  private final RestClient client;
  private final ServiceEndpointsWrapper servicesWrapper;
  /**
   * Used both to build this page's request values and to compute the next page's context.
   */
  private final PageRequestValuesResolver pageResolver;
  private final JsonResponseParseHandler responseParser;

  @Inject
  public EndpointProcessor(final RestClient restApiClient, final ServiceEndpointsWrapper servicesWrapper,
                           final PageRequestValuesResolver pageResolver, final JsonResponseParseHandler responseParser) {
    this.servicesWrapper = servicesWrapper;
    this.client = restApiClient;
    this.pageResolver = pageResolver;
    this.responseParser = responseParser;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final EndpointInput input) {

    try {
      final Response response = processRequest(input);
      final InnerProcessor innerProcess = new InnerProcessor(ctx, input, response);
      innerProcess.process();

    } catch (final ClientException ex) {

      log.error("Error performing request for input [{} - endpoint {}]", input.inputId(),
          input.requestValues().endpoint(), ex);
      ctx.emitError(input, ex.getMessage());
    } catch (final RestParserRuntimeException | RestParserException ex) {
      log.error("Error parsing the response [{}]", input.inputId(), ex);
      ctx.emitError(input, ex.getMessage());
    }

    return ctx.newResult();
  }

  private Response processRequest(final EndpointInput input) throws ClientException {

    // Applies the current page context to the input's base request values; the base values are
    // what get carried to the next page.
    final RequestValues updatedRequestValues = pageResolver
        .resolvePageRequestValues(input.requestValues(), input.pageContext());

    return client.request(updatedRequestValues.methodType(), updatedRequestValues);
  }

  class InnerProcessor {
    private final TypedEmitter ctx;
    private final EndpointInput input;
    private final RootRequestWrapper mainRequestWrapper;
    private final InputStream inputStream;

    InnerProcessor(final TypedEmitter ctx, final EndpointInput input, final Response response) {
      this.ctx = ctx;
      this.input = input;
      // Reads servicesWrapper from the enclosing processor, which is why InnerProcessor is a
      // non-static inner class. The lookup runs only after the request has already been sent.
      this.mainRequestWrapper = servicesWrapper.mainRequest(input.uniqueEndpointKey());
      // A response without a body stream throws the unchecked ClientRuntimeException, which
      // process does not catch.
      this.inputStream = response.getInputStream()
          .orElseThrow(() -> new ClientRuntimeException("Invalid response, it does not contain a stream"));
    }

    void process() throws RestParserException {
      // The root mapping's data path and id tell the parser where the objects are and which field
      // identifies each one.
      final ParseContext parseContext = ParseContext.builder()
          .inputStream(inputStream)
          .dataId(mainRequestWrapper.mapping().dataId())
          .dataPath(mainRequestWrapper.mapping().dataPath())
          .build();

      final ParsedResponse parsedResponse = responseParser.parseResponse(parseContext, mainRequestWrapper.dataRequest());

      parsedResponse.parsedObjects().forEach(parsed -> {
        final ParentObjectInput loopRequestInput =
            ParentObjectInput.builder(parsed, input).parentObjectId(Collections.singleton(parsed.objectId())).build();
        ctx.emitCandidate(loopRequestInput::toCandidate);
      });

      emitNexPageCandidate(parsedResponse.pageValues());
    }

    private void emitNexPageCandidate(final PageValues pageValues) {
      final Optional<PaginationContext> paginationContext = pageResolver
              .resolveNextPaginationContext(mainRequestWrapper.dataRequest(), input.pageContext(), pageValues);

      if (paginationContext.isEmpty()) {
        // Logged at info because running out of pages is the normal end of paging for an endpoint.
        log.info("No more pages found for {}", input.pageContext().endpoint());
        return;
      }

      // The next page input is built from the endpoint key and carries the new page context, the
      // service URL and the unchanged base request values. Unlike the first page in
      // InitialProcessor, no checkpoint is emitted for it.
      final EndpointInput nextPageEndpoint =
          EndpointInput.builder(input.uniqueEndpointKey())
              .pageContext(paginationContext.get())
              .serviceUrl(input.serviceUrl())
              .requestValues(input.requestValues())
              .build();

      ctx.emitCandidate(nextPageEndpoint::toCandidate);
    }
  }
}
