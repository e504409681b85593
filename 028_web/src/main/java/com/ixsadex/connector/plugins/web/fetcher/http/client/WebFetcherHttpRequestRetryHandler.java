/*
 * Wraps HttpClient's default retry policy so that each retry decision is first logged with the
 * request, the attempt count and the exception, then left to the parent unchanged.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFetcherHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WebFetcherHttpRequestRetryHandler.class);

    public WebFetcherHttpRequestRetryHandler(final int requestRetryCount) {
        // Passing false keeps the parent from retrying requests that were already fully sent;
        // requestRetryCount caps the attempts.
        super(requestRetryCount, false);
    }

    @Override
    public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {

        // Logged before the parent decides, so this line also appears when no retry follows.
        LOG.info("Retrying request={}, executionCount={}, causedByExceptionType={}, causedByExceptionMessage={}",
                 context.getAttribute(HttpCoreContext.HTTP_REQUEST),
                 executionCount,
                 exception.getClass().getName(),
                 exception.getMessage());

        return super.retryRequest(exception, executionCount, context);
    }
}
