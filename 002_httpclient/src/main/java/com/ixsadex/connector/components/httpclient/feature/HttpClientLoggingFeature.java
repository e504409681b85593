/*
 * Logs each outgoing request and each received response of a JAX-RS client through SLF4J, and
 * starts every line with a caller label given at construction. When the feature is enabled,
 * configure registers one LoggingFilter. That filter is an inner class, so it reads the label from
 * the feature that created it. Method and URI are logged at debug level, and headers only at trace
 * level.
 */
package com.ixsadex.connector.components.httpclient.feature;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientLoggingFeature implements Feature {

  private static final Logger logger = LoggerFactory.getLogger(HttpClientLoggingFeature.class);

  /**
   * Printed in brackets at the start of every log line. It is fixed at construction and shared by
   * each filter this feature registers.
   */
  private final String callerClass;

  public HttpClientLoggingFeature(String callerClass) {
    this.callerClass = callerClass;
  }

  @Override
  public boolean configure(FeatureContext context) {
    // A new filter instance is created on each configure call. Returning true tells JAX-RS the
    // feature is enabled.
    context.register(new LoggingFilter());
    return true;
  }

  /**
   * Non-static so it can read callerClass. It implements both the request and response filter
   * contracts, so one registration logs both directions.
   */
  public class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
      logger.debug("[{}] - Sending request: [{} - {}].", callerClass, requestContext.getMethod(), requestContext.getUri());
      // Headers are written only when trace is enabled, which keeps debug output to one line per
      // request.
      logger.trace("[{}] - Request headers, request: [{} - {}], headers : {}", callerClass, requestContext.getMethod(), requestContext.getUri(), requestContext.getHeaders());
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
      // The request's method and URI are repeated next to the status so that a response line can
      // be matched to its request.
      logger.debug("[{}] - Received response, request: [{} - {}], response status: [{}]", callerClass, requestContext.getMethod(), requestContext.getUri(), responseContext.getStatus());
      logger.trace("[{}] - Response headers, request: [{} - {}], headers : {}", callerClass, requestContext.getMethod(), requestContext.getUri(), responseContext.getHeaders());
    }
  }
}
