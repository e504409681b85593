/*
 * Turns one request input into fetch candidates. It resolves page values for the request, calls
 * the REST client, and parses the response stream into objects. It emits a data candidate for each
 * object that passes the size and regex filters, then one request candidate for the next page when
 * the pagination resolver finds one. Checked client failures and parser failures are logged and
 * emitted as errors against the input instead of being thrown. The inner class holds the per-call
 * state (emitter, input, request configuration, response stream) so the parse and pagination steps
 * share it.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.request;

import com.google.common.collect.Sets;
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
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.ObjectFilterer;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PageRequestValuesResolver;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.HierarchicalRequestsWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.RequestPropertiesWrapper;
import com.ixsadex.connector.plugins.rest.input.request.DataInput;
import com.ixsadex.connector.plugins.rest.input.request.RequestInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RequestProcessor extends Processor<RequestInput> {

  private final RestClient client;
  private final HierarchicalRequestsWrapper requestsWrapper;
  private final PageRequestValuesResolver pageResolver;
  private final JsonResponseParseHandler responseParser;
  private final ObjectFilterer objectFilterer;

  @Inject
  public RequestProcessor(final RestClient restApiClient, final HierarchicalRequestsWrapper requestsWrapper,
      final PageRequestValuesResolver pageResolver, final JsonResponseParseHandler responseParser,
      final ObjectFilterer objectFilterer) {
    this.requestsWrapper = requestsWrapper;
    this.client = restApiClient;
    this.pageResolver = pageResolver;
    this.responseParser = responseParser;
    this.objectFilterer = objectFilterer;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final RequestInput input) {
    try {
      // The request is sent before any parsing, so a ClientException here skips parsing and
      // pagination entirely for this input.
      final Response response = processRequest(input);
      final InnerProcessor innerProcess = new InnerProcessor(ctx, input, response);
      innerProcess.process();

    } catch (ClientException e) {
      log.error("Error performing request for input [{} - endpoint {}]", input.inputId(),
          input.requestValues().endpoint(), e);
      // The error is recorded against the input and the method still returns the emitter's result,
      // so one failed request does not end the fetch with an exception.
      ctx.emitError(input, e.getMessage());
    } catch (RestParserRuntimeException | RestParserException e) {
      log.error("Error parsing the response [{}] - {}", input.inputId(), e.getMessage());
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  /**
   * Applies the input's current page context to the configured request values before sending, so
   * each page request carries its own page parameters; the HTTP method is taken from the resolved
   * values.
   */
  private Response processRequest(final RequestInput input) throws ClientException {
    final RequestValues updatedRequestValues = pageResolver.resolvePageRequestValues(input.requestValues(),
        input.pageContext());
    return client.request(updatedRequestValues.methodType(), updatedRequestValues);
  }

  /**
   * Non-static so it can use the outer instance's resolver, parser, filterer and request wrapper.
   */
  class InnerProcessor {

    private final TypedEmitter ctx;
    private final RequestInput input;
    private final RequestPropertiesWrapper requestWrapper;
    private final InputStream inputStream;

    InnerProcessor(final TypedEmitter ctx, final RequestInput input, final Response response) {
      this.ctx = ctx;
      this.input = input;
      // The request configuration is looked up by the input's object type and supplies the parse
      // paths, the data request and the skip-indexation flag used below.
      this.requestWrapper = requestsWrapper.getRequest(input.objectType());
      // This is unchecked and not among the exceptions caught in process, so a response without a
      // stream propagates to the caller.
      this.inputStream = response.getInputStream().orElseThrow(() -> new ClientRuntimeException(
          "Invalid response, it does not contain a stream"));
    }

    void process() throws RestParserException {
      // Parse
      final ParseContext parseContext = ParseContext.builder()
          .inputStream(this.inputStream)
          .dataId(this.requestWrapper.responseParsing().dataId())
          .dataPath(this.requestWrapper.responseParsing().dataPath())
          .build();

      // The parser uses dataId and dataPath to locate objects in the stream and returns both the
      // objects and the page values needed for pagination.
      final ParsedResponse parsedResponse = responseParser.parseResponse(parseContext, this.requestWrapper.dataRequest());
      // Emit a data candidate for each parsed object
      parsedResponse.parsedObjects().forEach(parsed -> {
        // Add the parent to the found objects
        final Set<String> parents = Sets.newHashSet(parsed.objectId());
        // The object's own id plus every inherited parent id; e.g. object "c" from an input with
        // parents {"a","b"} gets {"c","a","b"}, and the set drops duplicates.
        parents.addAll(input.parentObjectId());

        // Create data request to get data
        final DataInput dataInput = DataInput.builder(parsed, input)
            .parentObjectId(parents)
            .skipIndexation(requestWrapper.skipIndexation())
            .build();
        // Filter based on size and regex
        if (!objectFilterer.isSizeExcluded(parsed) && !objectFilterer.isRegexExcluded(parsed)) {
          // Emit data
          ctx.emitCandidate(dataInput::toCandidate);
        }
      });

      // Emit next data page
      emitNexPageCandidate(parsedResponse.pageValues());
    }

    /**
     * An empty context from the resolver means there is no next page. Otherwise a new input keeps
     * the original request values, service URL and parent ids and swaps in only the new page
     * context, so processRequest resolves page values again from it.
     */
    private void emitNexPageCandidate(final PageValues pageValues) {
      // Resolve following pages
      Optional<PaginationContext> paginationContext = pageResolver.resolveNextPaginationContext(
          this.requestWrapper.dataRequest(), this.input.pageContext(), pageValues);
      if (paginationContext.isEmpty()) {
        log.debug("No more pages found for {}", input.pageContext().endpoint());
        return;
      }
      // Emit request to fetch the next page
      final RequestInput nextPageEndpoint = RequestInput.builder(this.input.objectType())
          .pageContext(paginationContext.get())
          .serviceUrl(this.input.serviceUrl())
          .requestValues(this.input.requestValues())
          .parentObjectId(this.input.parentObjectId())
          .build();
      // Emitted after all data candidates of the current page.
      ctx.emitCandidate(nextPageEndpoint::toCandidate);
    }
  }
}
