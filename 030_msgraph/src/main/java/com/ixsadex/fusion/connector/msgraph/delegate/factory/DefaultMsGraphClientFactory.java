package com.ixsadex.fusion.connector.msgraph.delegate.factory;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

import javax.inject.Inject;

/**
 * Graph SDK client with its default service root; callers that talk to another root set it on the
 * client they get.
 */
public class DefaultMsGraphClientFactory implements MsGraphClientFactory {

  @Inject
  public DefaultMsGraphClientFactory() {
  }

  @Override
  public IGraphServiceClient build(IAuthenticationProvider authenticationProvider) {
    return GraphServiceClient.builder()
        .authenticationProvider(authenticationProvider)
        .buildClient();
  }
}
