// Stand-in for the Kaltura Java client library (not served here): the client's connection settings.
package com.kaltura.client;

/** Where requests go: the service URL, and an optional HTTP proxy. */
public class Configuration {

  private String endpoint = "https://www.kaltura.com/";
  private String proxy;
  private int proxyPort = 80;

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getProxy() {
    return proxy;
  }

  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }
}
