package com.ixsadex.connector.plugins.jdbc.inject;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

/**
 * Class loader for the JDBC driver jars. It is shared and {@link #addUrls(URL[])} runs on every
 * driver load, so a jar it already has is not added again.
 */
public class CachingClassLoader extends URLClassLoader {

  public CachingClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  public synchronized void addUrls(URL[] urls) {
    List<URL> known = Arrays.asList(getURLs());
    for (URL url : urls) {
      if (!known.contains(url)) {
        addURL(url);
      }
    }
  }
}
