/*
 * Registers an HttpClientLoggingFeature on the client builder and passes its label through, so
 * every request and response log line of the built client carries that label.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.feature;

import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.feature.HttpClientLoggingFeature;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

public class LoggingFeatureConfigurator implements Configurator<ApacheConfiguratorContext> {

  /**
   * Used only as text in log lines. The logger itself is always the one for
   * HttpClientLoggingFeature's class.
   */
  private final String logClass;

  public LoggingFeatureConfigurator(String logClass) {
    this.logClass = logClass;
  }

  @Override
  public void configure(ApacheConfiguratorContext context) {
    context.getClientBuilder().register(new HttpClientLoggingFeature(logClass));
  }
}
