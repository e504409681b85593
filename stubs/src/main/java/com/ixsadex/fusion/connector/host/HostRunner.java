// Stand-in for the connector host: the command line runner, HostRunner <provider class> <config JSON file>.
package com.ixsadex.fusion.connector.host;

import java.nio.file.Path;

/**
 * Prints the validation result and every emitted item as JSON lines on stdout; logs go to stderr.
 * System properties: host.stateFile (default {@code <config file>.state.json}), host.blobDir
 * (default the folder "blobs" beside the config file).
 */
public final class HostRunner {

  private HostRunner() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: HostRunner <provider class> <config JSON file>");
      System.exit(2);
    }
    System.setProperty("org.slf4j.simpleLogger.logFile",
        System.getProperty("org.slf4j.simpleLogger.logFile", "System.err"));
    Host.fromFiles(args[0], Path.of(args[1])).run();
    // The run is over; a plugin may leave non-daemon threads behind (e.g. an HTTP client a
    // validator never stops), which would keep the runner's JVM alive.
    System.exit(0);
  }
}
