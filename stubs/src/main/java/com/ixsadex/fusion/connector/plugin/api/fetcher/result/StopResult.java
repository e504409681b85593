// Stand-in for the connector host's plugin API: the opaque result of a fetcher's stop call.
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

public final class StopResult {

  public StopResult() {
  }

  @Override
  public String toString() {
    return "StopResult";
  }
}
