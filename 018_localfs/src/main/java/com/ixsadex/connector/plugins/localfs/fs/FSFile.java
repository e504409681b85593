package com.ixsadex.connector.plugins.localfs.fs;

import java.io.InputStream;
import java.util.Map;

/**
 * A file or directory of an FS.
 */
public interface FSFile {

  String getPath();

  String getName();

  long getLength();

  boolean exists();

  boolean isFile();

  boolean isDirectory();

  long getLastModified();

  /** The item's file system metadata; "lastModified" is a Long, as change detection compares it. */
  Map<String, Object> getMetadata();

  InputStream getInputStream();
}
