/*
 * Fetches one page of a child endpoint for a parent object and splits the JSON response into child
 * objects. Each child is scheduled as a ChildObjectInput, and when there is a further page,
 * another ChildEndpointInput is scheduled for it. process looks up the child request configuration
 * by the input's endpoint key and child endpoint, resolves page-specific request values, sends the
 * request, and hands the response to InnerProcessor for parsing. The PageRequestValuesResolver is
 * used twice: to turn the current page context into request values, and to derive the next page
 * context from the parsed page values. Request and parse failures become errors for the input.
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
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ChildRequestWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ServiceEndpointsWrapper;
import com.ixsadex.connector.plugins.rest.input.ChildEndpointInput;
import com.ixsadex.connector.plugins.rest.input.ChildObjectInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.InputStream;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChildEndpointProcessor extends Processor<ChildEndpointInput> {

  private final RestClient client;
  /**
   * Holds the child request configurations, looked up by endpoint key and child endpoint name.
   */
  private final ServiceEndpointsWrapper servicesWrapper;
  /**
   * Shared by both steps of paging: building this page's request and working out the next page's
   * context.
   */
  private final PageRequestValuesResolver nextPageRequestResolver;
  private final JsonResponseParseHandler responseParser;

  @Inject
  public ChildEndpointProcessor(final RestClient client, final ServiceEndpointsWrapper servicesWrapper,
      final PageRequestValuesResolver nextPageRequestResolver, final JsonResponseParseHandler responseParser) {
    this.client = client;
    this.servicesWrapper = servicesWrapper;
    this.nextPageRequestResolver = nextPageRequestResolver;
    this.responseParser = responseParser;

  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final ChildEndpointInput input) {

    try {
      // The child configuration is looked up before the request is sent. It supplies the data id
      // and path and the data request that parsing and paging use below.
      final ChildRequestWrapper additionalWrapper = servicesWrapper.additionalRequestsIndex(input.uniqueEndpointKey(), input.childEndpoint());

      final Response additionalResponse = processRequest(input);
      final InnerProcessor innerProcess = new InnerProcessor(ctx, input, additionalWrapper, additionalResponse);
      innerProcess.process();

    } catch (final ClientException ex) {

      log.error("Error performing request for input [{} - endpoint {}]", input.inputId(),
          input.requestValues().endpoint(), ex);
      // Client errors and parser errors, checked or unchecked, are each logged and emitted as an
      // error for the input. In both cases the method still returns the emitter's result.
      ctx.emitError(input, ex.getMessage());
    } catch (final RestParserRuntimeException | RestParserException ex) {

      log.error("Error parsing the response [{}]", input.inputId(), ex);
      ctx.emitError(input, ex.getMessage());
    }

    return ctx.newResult();
  }

  private Response processRequest(final ChildEndpointInput input) throws ClientException {

    // The current page context, a start index or a next link, is applied to the input's base
    // request values to give the values actually sent.
    final RequestValues updatedRequestValues = nextPageRequestResolver
            .resolvePageRequestValues(input.requestValues(), input.pageContext());

    return client.request(updatedRequestValues.methodType(), updatedRequestValues);
  }


  class InnerProcessor {
    private final TypedEmitter ctx;
    private final ChildEndpointInput input;
    private final ChildRequestWrapper additionalWrapper;
    private final InputStream inputStream;

    InnerProcessor(final TypedEmitter ctx, final ChildEndpointInput input, final ChildRequestWrapper additionalWrapper, final Response additionalResponse) {
      this.ctx = ctx;
      this.input = input;
      this.additionalWrapper = additionalWrapper;
      // A response without a body stream throws the unchecked ClientRuntimeException, which
      // process does not catch.
      this.inputStream = additionalResponse.getInputStream()
          .orElseThrow(() -> new ClientRuntimeException("Invalid response, it does not contain a stream"));
    }

    void process() throws RestParserException {
      // Points the parser at the child's data path and id field within the response body.
      final ParseContext parseContext = ParseContext.builder()
          .inputStream(inputStream)
          .dataId(additionalWrapper.mapping().childDataId())
          .dataPath(additionalWrapper.mapping().childDataPath())
          .build();

      // The returned ParsedResponse carries both the child objects and the page values that decide
      // whether a next page is scheduled.
      final ParsedResponse parsedResponse = responseParser.parseResponse(parseContext, additionalWrapper.dataRequest());

      parsedResponse.parsedObjects().forEach(parsed -> {
        // Each child copies this input's parent object id set rather than using its own id, so
        // every object from every page of this child endpoint keeps the same parent link.
        final ChildObjectInput loopRequestInput =
            ChildObjectInput.builder(parsed, input).parentObjectId(input.parentObjectId())
                .build();
        // The method reference defers the conversion to a candidate until the emitter calls it.
        ctx.emitCandidate(loopRequestInput::toCandidate);
      });

      // The next page is scheduled only after all objects of the current page have been emitted as
      // candidates.
      emitNexPageCandidate(parsedResponse.pageValues());
    }

    private void emitNexPageCandidate(final PageValues pageValues) {
      // An empty Optional means the resolver found no further page, so nothing more is emitted.
      final Optional<PaginationContext> paginationContext = nextPageRequestResolver
          .resolveNextPaginationContext(additionalWrapper.dataRequest(), input.pageContext(), pageValues);

      if (paginationContext.isEmpty()) {
        return;
      }

      // Only the page context differs from the current input. The child endpoint, the base request
      // values and the parent object id are carried over, so the next run resolves its own request
      // values from the new context.
      final ChildEndpointInput nextPageEndpoint =
          ChildEndpointInput.builder(input).childEndpoint(input.childEndpoint())
              .pageContext(paginationContext.get())
              .requestValues(input.requestValues())
              .parentObjectId(input.parentObjectId())
              .build();

      ctx.emitCandidate(nextPageEndpoint::toCandidate);
    }
  }
}
