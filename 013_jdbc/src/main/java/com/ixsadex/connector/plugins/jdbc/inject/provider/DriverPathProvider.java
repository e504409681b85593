package com.ixsadex.connector.plugins.jdbc.inject.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provider to create an instance of {@link DriverPath}. */
public class DriverPathProvider implements Provider<DriverPath> {

  private static final Logger logger = LoggerFactory.getLogger(DriverPathProvider.class);
  private static final String TMP_FOLDER = "/tmp/ixsadex.jdbc";

  /**
   * The path is resolved lazily on each get(), not when the provider is built.
   */
  private final DriverPath driverJar = DriverPathProvider::jdbDriverPath;

  @Inject
  public DriverPathProvider() {}

  @Override
  public DriverPath get() {
    return driverJar;
  }

  /**
   * Return a {@link Path} by using the first working location:
   *
   * <p>- from the plugin.dir system property
   *
   * <p>- from the location of the {@link DriverPathProvider} class
   *
   * <p>- the fixed temporary folder {@value #TMP_FOLDER}
   *
   * <p>Create the path if it does not exist.
   *
   * @return the {@link Path} of the driver location.
   */
  static Path jdbDriverPath() {
    var path = path();
    Path jdbcDriverJarPath = Path.of(path);
    logger.info("Using path={} to add the jdbc jar.", jdbcDriverJarPath);

    final var directory = jdbcDriverJarPath.toFile();
    // If mkdirs fails, the path is still returned; the folder then lists no files and no jars are
    // loaded.
    if (!directory.exists()) {
      logger.info("Path={} does not exists. Creating ... ", jdbcDriverJarPath);
      directory.mkdirs();
    }

    return jdbcDriverJarPath;
  }

  /**
   * Return the path for the local driver.
   *
   * @return the absolute path to put the drivers jars.
   */
  static String path() {
    // Fallback order: plugin.dir, then the class location, then the temporary folder. The class
    // location is empty only after a URISyntaxException, so the temporary folder is used just
    // then.
    return fromPluginDir()
        .orElseGet(() -> fromClassLoader().orElseGet(DriverPathProvider::tmpLocation));
  }

  static String tmpLocation() {
    logger.warn("Using path={} to place the jdbc jar", TMP_FOLDER);
    return TMP_FOLDER;
  }

  /**
   * Get the plugin.dir system property and return the plugin.dir + "/drivers" folder.
   *
   * @return the path using the plugin.dir system property, if it is set.
   */
  static Optional<String> fromPluginDir() {
    return Optional.ofNullable(System.getProperty("plugin.dir"))
        .map(
            p -> {
              logger.info("plugin.dir={}", p);
              // For example, plugin.dir "/opt/p" gives "/opt/p/drivers".
              return p + "/drivers";
            });
  }

  /**
   * Get the code source location of the DriverPathProvider class, and return the folder two levels
   * above it + "/drivers".
   *
   * @return the path derived from the class location, or empty if it can't be resolved.
   */
  static Optional<String> fromClassLoader() {
    try {
      var driver =
          new File(
              DriverPathProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // For a class loaded from "/a/b/lib/x.jar", two parents up is "/a/b", giving "/a/b/drivers".
      // Only URISyntaxException falls back; other failures propagate.
      var parent = driver.getParentFile().getParentFile();
      logger.info("From DriverPathProvider class={}", parent);
      return Optional.of(parent.getAbsolutePath() + "/drivers");
    } catch (URISyntaxException e) {
      logger.warn("Failing to get the Classloader from Provider class.", e);
      return Optional.empty();
    }
  }
}
