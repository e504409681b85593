package com.ixsadex.connector.plugins.jdbc.inject.provider;

import java.nio.file.Path;

/** Interface to get the driver {@link Path} */
public interface DriverPath {

  /**
   * The shown provider resolves the folder, and creates it if needed, on every call.
   */
  Path get();
}
