// Stand-in for the connector host's plugin API: the opaque result of a fetcher's fetch call.
package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

public final class FetchResult {

  public FetchResult() {
  }

  @Override
  public String toString() {
    return "FetchResult";
  }
}
