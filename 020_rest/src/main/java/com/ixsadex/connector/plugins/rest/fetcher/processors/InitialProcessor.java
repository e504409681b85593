/*
 * Walks two configuration sources in turn: first the endpoint map in ServiceEndpointsWrapper, then
 * the root requests in HierarchicalRequestsWrapper. For each entry it builds RequestValues from
 * the configured endpoint, headers, queries, body and method, and picks the input type from a
 * binary flag. Paged inputs also get a PaginationContext seeded with the configured start index
 * and batch size and no next link. They are emitted as a checkpoint before the candidate, while
 * binary inputs get a candidate only. The InitialInput itself is not read, and the emitter's
 * result is returned after both loops.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors;

import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ServiceEndpointsWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.request.HierarchicalRequestsWrapper;
import com.ixsadex.connector.plugins.rest.input.BinaryDataInput;
import com.ixsadex.connector.plugins.rest.input.EndpointInput;
import com.ixsadex.connector.plugins.rest.input.request.BinaryInput;
import com.ixsadex.connector.plugins.rest.input.request.RequestInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Seeds the crawl with one candidate per configured endpoint. Binary endpoints become
 * BinaryDataInput and all others become paged EndpointInput. The root requests of the request
 * configurations become BinaryInput or paged RequestInput the same way.
 */
@Slf4j
public class InitialProcessor extends Processor<InitialInput> {
  /**
   * Supplies the endpoint map, whose keys are passed to the input builders, and the service URL
   * used for every endpoint candidate.
   */
  private final ServiceEndpointsWrapper servicesWrapper;
  /**
   * Supplies the root requests and their own service URL, which is used in place of
   * servicesWrapper's for the second loop.
   */
  private final HierarchicalRequestsWrapper requestsWrapper;

  @Inject
  public InitialProcessor(final ServiceEndpointsWrapper servicesWrapper,
                          final HierarchicalRequestsWrapper requestsWrapper) {
    this.servicesWrapper = servicesWrapper;
    this.requestsWrapper = requestsWrapper;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final InitialInput input) {
    servicesWrapper.endpointRequests().entrySet().forEach(entry -> {
      // For endpoints, the binary choice comes from the main request's mapping; the root request
      // loop below checks the response parsing instead.
      if (entry.getValue().mainRequest().mapping().isBinary()) {
        // These request values are built the same way as in the paged branch; only the input type
        // built from them differs.
        final RequestValues requestValues = RequestValues.builder()
            .serviceUrl(servicesWrapper.serviceUrl())
            .endpoint(entry.getValue().mainRequest().rootEndpoint())
            .additionalHeaders(entry.getValue().mainRequest().dataRequest().headers())
            .queries(entry.getValue().mainRequest().dataRequest().queries())
            .body(entry.getValue().mainRequest().dataRequest().body())
            .methodType(entry.getValue().mainRequest().dataRequest().method())
            .build();

        // No pagination context is attached, so a binary endpoint is fetched with a single
        // request.
        final BinaryDataInput candidate = BinaryDataInput.builder(entry.getKey())
            .serviceUrl(servicesWrapper.serviceUrl())
            .requestValues(requestValues)
            .build();

        ctx.emitCandidate(candidate::toCandidate);
      } else {
        final RequestValues requestValues = RequestValues.builder()
            .serviceUrl(servicesWrapper.serviceUrl())
            .endpoint(entry.getValue().mainRequest().rootEndpoint())
            .additionalHeaders(entry.getValue().mainRequest().dataRequest().headers())
            .queries(entry.getValue().mainRequest().dataRequest().queries())
            .body(entry.getValue().mainRequest().dataRequest().body())
            .methodType(entry.getValue().mainRequest().dataRequest().method())
            .build();

        // A null next link makes the first page start from the configured start index; later pages
        // get their context from the resolver.
        final PaginationContext paginationContext = PaginationContext.builder()
            .serviceUrl(servicesWrapper.serviceUrl())
            .endpoint(entry.getValue().mainRequest().rootEndpoint())
            .currentStartIndex(entry.getValue().mainRequest().dataRequest().indexStart())
            .nextLinkPage(null)
            .batchSize(entry.getValue().mainRequest().dataRequest().batchSize())
            .paginationTypes(entry.getValue().mainRequest().dataRequest().paginationType())
            .build();

        final EndpointInput candidate = EndpointInput.builder(entry.getKey())
            .serviceUrl(servicesWrapper.serviceUrl())
            .requestValues(requestValues)
            .pageContext(paginationContext)
            .build();

        // The checkpoint is emitted before the candidate, and only for paged inputs.
        ctx.emitCheckpoint(candidate::toCheckpoint);
        ctx.emitCandidate(candidate::toCandidate);
      }
    });

    // For root requests the endpoint comes from the data request itself rather than a root
    // endpoint, and the object type is passed to the input builders as the key.
    requestsWrapper.getRootRequests().forEach(request -> {
      // Built once before the branch, so the binary and paged candidates share the same request
      // values.
      final RequestValues requestValues = RequestValues.builder()
          .serviceUrl(requestsWrapper.serviceUrl())
          .endpoint(request.dataRequest().endpoint())
          .additionalHeaders(request.dataRequest().headers())
          .queries(request.dataRequest().queries())
          .body(request.dataRequest().body())
          .methodType(request.dataRequest().method())
          .build();
      // The binary choice here comes from the response parsing settings.
      if (request.responseParsing().isBinaryParsing()) {
        final BinaryInput candidate = BinaryInput.builder(request.objectType())
            .serviceUrl(requestsWrapper.serviceUrl())
            .requestValues(requestValues)
            .build();
        ctx.emitCandidate(candidate::toCandidate);
      } else {
        // Seeded the same way as the endpoint pages above: configured start index and batch size,
        // with no next link yet.
        final PaginationContext paginationContext = PaginationContext.builder()
            .serviceUrl(requestsWrapper.serviceUrl())
            .endpoint(request.dataRequest().endpoint())
            .currentStartIndex(request.dataRequest().indexStart())
            .nextLinkPage(null)
            .batchSize(request.dataRequest().batchSize())
            .paginationTypes(request.dataRequest().paginationType())
            .build();
        final RequestInput candidate = RequestInput.builder(request.objectType())
            .serviceUrl(requestsWrapper.serviceUrl())
            .requestValues(requestValues)
            .pageContext(paginationContext)
            .build();
        // As in the endpoint loop, a checkpoint is emitted before the candidate for paged requests
        // only.
        ctx.emitCheckpoint(candidate::toCheckpoint);
        ctx.emitCandidate(candidate::toCandidate);
      }
    });

    return ctx.newResult();
  }
}
