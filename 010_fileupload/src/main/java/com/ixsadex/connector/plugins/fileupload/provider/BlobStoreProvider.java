/*
 * Resolves a local directory for blob files and gives it to Guice as a BlobStorePath. The path
 * comes from the plugin.dir system property, else from two levels above this class's code source,
 * else from a fixed temp folder. The first two get blobFile appended. Each call to the supplier's
 * get() repeats the lookup and creates the directory if it is absent.
 */
package com.ixsadex.connector.plugins.fileupload.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BlobStoreProvider implements Provider<BlobStorePath> {

  private static final String TMP_FOLDER = "/tmp/ixsadex.blob";
  private final BlobStorePath blobStoreFile;

  @Inject
  public BlobStoreProvider() {
    // This is a method reference, not a cached Path, so each get() call resolves the path again
    // and picks up a changed property.
    this.blobStoreFile = BlobStoreProvider::blobStorePath;
  }

  @Override
  public BlobStorePath get() {
    return blobStoreFile;
  }

  /**
   * This methods creates the directory tree for the blobStoreFile. If the file already exists it
   * does nothing.
   * The path is populated from:
   * fromPluginDir()
   * fromClassLoader()
   * tmpLocation()
   *
   * @return the <code>Path</code> where the file will be stored.
   */
  static Path blobStorePath() {
    Path blobPath = Path.of(path());
    log.info("Using path={} to add the blob file.", blobPath);
    File directory = blobPath.toFile();
    if (!directory.exists()) {
      log.info("Path={} does not exists. Creating ... ", blobPath);
      directory.mkdirs();
    }
    return blobPath;
  }

  private static String path() {
    // Later sources are tried only when earlier ones return empty. The temp folder is reached only
    // when plugin.dir is unset and the code source URI is malformed.
    return fromPluginDir().orElseGet(() -> fromClassLoader().orElseGet(BlobStoreProvider::tmpLocation));
  }

  private static String tmpLocation() {
    log.warn("Using path={} to place the blob file", BlobStoreProvider.TMP_FOLDER);
    return TMP_FOLDER;
  }

  private static Optional<String> fromClassLoader() {
    try {
      File file = new File(BlobStoreProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // For example, a location of /opt/app/lib/plugin.jar gives /opt/app, and so
      // /opt/app/blobFile.
      File parent = file.getParentFile().getParentFile();
      log.info("From BlobStoreProvider class={}", parent);
      return Optional.of(parent.getAbsolutePath() + "/blobFile");
    } catch (URISyntaxException e) {
      log.warn("Failing to get the Classloader from Provider class.", e);
      return Optional.empty();
    }
  }

  private static Optional<String> fromPluginDir() {
    return Optional.ofNullable(System.getProperty("plugin.dir")).map(p -> {
      log.info("plugin.dir={}", p);
      return p + "/blobFile";
    });
  }
}
