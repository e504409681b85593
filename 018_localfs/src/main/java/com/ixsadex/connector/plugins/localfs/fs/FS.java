package com.ixsadex.connector.plugins.localfs.fs;

/**
 * A file system the FileSystemFetcher walks.
 */
public interface FS {

  void open() throws Exception;

  void close() throws Exception;

  /** The file or directory at the path; it may not exist. */
  FSFile get(String path);

  Iterable<FSFile> getChildren(FSFile directory);
}
