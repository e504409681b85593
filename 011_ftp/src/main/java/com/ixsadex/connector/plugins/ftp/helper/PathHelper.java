package com.ixsadex.connector.plugins.ftp.helper;

/**
 * Path arithmetic for the server's "/"-separated paths.
 */
public final class PathHelper {

  private static final String SEPARATOR = "/";

  private PathHelper() {
  }

  /**
   * The last segment: "/a/b.txt" gives "b.txt", "/a/b/" gives "b", "x/." gives "." and "/" gives "".
   */
  public static String getFileName(String path) {
    if (path == null) {
      return null;
    }
    String trimmed = stripTrailingSeparator(path);
    return trimmed.substring(trimmed.lastIndexOf(SEPARATOR) + 1);
  }

  /**
   * The child's path under parent: ("/a", "b") and ("/a/", "b") both give "/a/b".
   */
  public static String buildPath(String parent, String child) {
    return parent.endsWith(SEPARATOR) ? parent + child : parent + SEPARATOR + child;
  }

  /**
   * The folder holding path: "/a/b" gives "/a", "/a" gives "/", and a name without a folder gives ".".
   */
  public static String getParentPath(String path) {
    String trimmed = stripTrailingSeparator(path);
    int index = trimmed.lastIndexOf(SEPARATOR);
    if (index < 0) {
      return ".";
    }
    return index == 0 ? SEPARATOR : trimmed.substring(0, index);
  }

  private static String stripTrailingSeparator(String path) {
    String trimmed = path;
    while (trimmed.length() > 1 && trimmed.endsWith(SEPARATOR)) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed;
  }
}
