package com.ixsadex.connector.plugins.aem.data;

import java.io.File;

/**
 * Builds paths with File's parent/child joining, but always reports them with forward slashes.
 */
public class AEMPath extends File {
  /**
   * Creates a new path from a parent pathname and a child pathname string.
   *
   * @param parent The parent pathname
   * @param path   The child pathname string
   */
  public AEMPath(String parent, String path) {
    super(parent, path);
  }

  public AEMPath(String path) {
    super(path);
  }

  @Override
  public String getPath() {
    // On Windows, File uses backslashes. These are converted so the paths stay in AEM form and
    // keep matching as cache keys.
    if ("\\".equals(File.separator)) {
      return super.getPath().replace("\\", "/");
    }
    return super.getPath();
  }
}
