/*
 * Lists one page of objects under a prefix. If the response carries a next token, it emits another
 * PaginationInput for the same bucket and prefix with that token, so pages chain one at a time
 * until no token is returned. Each listed object becomes an ObjectInput candidate. A listing
 * failure is reported as an error for this input, and nothing else is emitted for it.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.client.delegate.PaginationDelegate;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.input.ObjectInput;
import com.ixsadex.connector.plugins.s3.input.PaginationInput;
import com.ixsadex.connector.plugins.s3.response.PaginationResponse;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PaginationProcessor extends Processor<PaginationInput> {

    private final PaginationDelegate delegate;

    @Inject
    public PaginationProcessor(PaginationDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public FetchResult process(final TypedEmitter ctx, final PaginationInput input) {

        try {

            // Bucket, prefix and token come straight from the input; an input built without a
            // token asks for the first page.
            PaginationResponse response = delegate.list(input.bucketName(), input.prefix(), input.continuationToken());

            // More objects to paginate through
            if (response.hasNextToken()) {

                // The next-page candidate is emitted before this page's objects.
                PaginationInput paginationInput = PaginationInput.builder()
                        .bucketName(input.bucketName())
                        .prefix(input.prefix())
                        .continuationToken(response.nextContinuationToken)
                        .build();

                ctx.emitCandidate(paginationInput::toCandidate);
            }

            // Emit all objects found
            response.objects.forEach(object -> {
                // Each object is converted using the listing prefix.
                ObjectInput objectInput = object.toInput(input.prefix());
                ctx.emitCandidate(objectInput::toCandidate);
            });

        } catch (S3Exception e) {
            log.error("Error while listing object [{}]", input.prefix(), e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }
}
