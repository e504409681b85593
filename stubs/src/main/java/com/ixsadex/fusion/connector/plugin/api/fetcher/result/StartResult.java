// Stand-in for the connector host's plugin API: the opaque result of a fetcher's start call.
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

public final class StartResult {

  public StartResult() {
  }

  @Override
  public String toString() {
    return "StartResult";
  }
}
