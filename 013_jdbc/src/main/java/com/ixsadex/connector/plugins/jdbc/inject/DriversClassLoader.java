package com.ixsadex.connector.plugins.jdbc.inject;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for adding all the available JDBC drivers to a shared
 * {@link CachingClassLoader}.
 *
 * <p>The class loader is kept in a static field, so the loaded drivers stay available for every
 * instance of this class.
 */
public class DriversClassLoader {

  private static final Logger logger = LoggerFactory.getLogger(DriversClassLoader.class);
  private final JdbcConfig config;
  private final DriversDownloader drivers;
  private static final CachingClassLoader classLoader =
      new CachingClassLoader(DriversClassLoader.class.getClassLoader());

  @Inject
  public DriversClassLoader(JdbcConfig config, DriversDownloader drivers) {
    this.config = config;
    this.drivers = drivers;
  }

  /**
   * Order matters: the jars are added to the shared loader before the context loader is set and
   * the driver class is resolved. With initialize set to false the driver class is only looked up,
   * not initialized, and a ClassNotFoundException means no added jar or parent loader provides it.
   */
  public void load() throws ClassNotFoundException {
    var urls = drivers();
    classLoader.addUrls(urls);
    // Code that resolves classes through the thread's context loader can then see the driver jars.
    Thread.currentThread().setContextClassLoader(classLoader);
    Class.forName(config.properties().driver(), false, classLoader);
  }

  /**
   * Returns file URLs of the plain files in the drivers folder whose names end in "jar";
   * subdirectories are skipped.
   */
  URL[] drivers() {
    var driversPath = drivers.download();
    var files = driversPath.toFile().listFiles();
    // listFiles gives null when the path is not a readable directory, so no jars are added in that
    // case.
    if (files == null) {
      logger.warn("Empty drivers path.");
      return new URL[0];
    }
    return Stream.of(files)
        .filter(file -> !file.isDirectory())
        .filter(file -> file.getName().endsWith("jar"))
        .map(
            f -> {
              try {
                return f.toURI().toURL();
              } catch (MalformedURLException e) {
                logger.warn("Problem getting the driver URL, continuing ...", e);
                // Null marks a failed entry; the nonNull filter below drops it, so one bad file
                // does not stop the rest.
                return null;
              }
            })
        .filter(Objects::nonNull)
        .toArray(URL[]::new);
  }
}
