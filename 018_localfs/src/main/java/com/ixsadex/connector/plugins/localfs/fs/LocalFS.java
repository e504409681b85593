/*
 * Implements FS on java.io.File for the machine the fetcher runs on. get wraps any path without
 * touching the disk, and getChildren lists a directory sorted by path. Each LocalFile reads size,
 * timestamps and type from the disk on every call. open and close do nothing, so no call order is
 * required.
 */
package com.ixsadex.connector.plugins.localfs.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The file system of the process running the fetcher.
 */
public class LocalFS implements FS {

  @Override
  public void open() {
    // Nothing to open on the local file system
  }

  @Override
  public void close() {
    // Nothing to close on the local file system
  }

  @Override
  public FSFile get(String path) {
    // Nothing is checked here; callers test exists(), isFile() or isDirectory() on the result.
    return new LocalFile(new File(path));
  }

  @Override
  public Iterable<FSFile> getChildren(FSFile directory) {
    File[] children = new File(directory.getPath()).listFiles();
    // listFiles returns null when the path is not a directory or cannot be read. Throwing here
    // keeps an unreadable directory from looking empty to the walk.
    if (children == null) {
      throw new UncheckedIOException(new IOException("Cannot list " + directory.getPath()));
    }
    // File compares by abstract path name, so children come back in a stable order; whether case
    // matters depends on the platform.
    Arrays.sort(children);
    return Arrays.stream(children).map(LocalFile::new).collect(Collectors.toList());
  }

  /** A file as java.io.File sees it: a missing file has length and lastModified 0. */
  private static class LocalFile implements FSFile {
    private final File file;

    LocalFile(File file) {
      this.file = file;
    }

    @Override
    public String getPath() {
      return file.getPath();
    }

    @Override
    public String getName() {
      return file.getName();
    }

    @Override
    public long getLength() {
      return file.length();
    }

    @Override
    public boolean exists() {
      return file.exists();
    }

    @Override
    public boolean isFile() {
      return file.isFile();
    }

    @Override
    public boolean isDirectory() {
      return file.isDirectory();
    }

    @Override
    public long getLastModified() {
      return file.lastModified();
    }

    @Override
    public Map<String, Object> getMetadata() {
      // Values are read from the disk at the time of this call; for a file deleted since, size and
      // lastModified are 0.
      Map<String, Object> metadata = new LinkedHashMap<>();
      metadata.put("path", getPath());
      metadata.put("name", getName());
      metadata.put("size", getLength());
      metadata.put("lastModified", getLastModified());
      metadata.put("isDirectory", isDirectory());
      return metadata;
    }

    @Override
    public InputStream getInputStream() {
      try {
        // The caller owns the stream and must close it. A missing file or a directory throws
        // FileNotFoundException, which is rethrown unchecked.
        return new FileInputStream(file);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public String toString() {
      return getPath();
    }
  }
}
