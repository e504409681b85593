/*
 * Contract for a delete step keyed by a job id that may throw IOException.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete;

import java.io.IOException;

public interface DeleteOperation {
  void run(String jobId) throws IOException;
}
