// Stand-in for the connector host's plugin API: the context of a validation call.
package com.ixsadex.fusion.connector.plugin.api.validation;

public interface ValidationContext {

  /** True when the validation runs before a crawl, so live connection checks are wanted. */
  boolean isRun();
}
