package com.ixsadex.fusion.connector.msgraph.delegate.factory;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

/**
 * Builds the Graph SDK client that signs its requests with the given provider.
 */
public interface MsGraphClientFactory {

  IGraphServiceClient build(IAuthenticationProvider authenticationProvider);
}
