/*
 * Registers with a JAX-RS client a filter that logs, at info level, the method and URI of each
 * outgoing request, and then the same request details with the HTTP status once the response
 * arrives.
 */
package com.ixsadex.connector.plugins.sitecore.client.feature;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteCoreLoggingFeature implements Feature {
  
  private static final Logger logger = LoggerFactory.getLogger(SiteCoreLoggingFeature.class);
  
  @Override
  public boolean configure(final FeatureContext context) {
    context.register(new SiteCoreFilter());
    // Returning true tells the JAX-RS runtime that the feature is enabled.
    return true;
  }
  
  /**
   * Implements both filter interfaces, so the single registered instance runs before each request
   * is sent and again after its response is received, and it keeps no state between the two calls.
   */
  public class SiteCoreFilter implements ClientRequestFilter, ClientResponseFilter {
    
    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
      logger.info("Sending request: [{} - {}]", requestContext.getMethod(), requestContext.getUri());
    }
    
    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext)
        throws IOException {
      logger.info("received response, request: [{} - {}], response status: [{}]",
          requestContext.getMethod(), requestContext.getUri(), responseContext.getStatus());
    }
    
  }
}
