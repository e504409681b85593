/*
 * Joins the JAX-RS request and response filter contracts, so one object can be registered for both
 * phases.
 */
package com.ixsadex.connector.components.httpclient.http.headers;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseFilter;

public interface ClientFilter extends ClientRequestFilter, ClientResponseFilter {

}
