package com.ixsadex.connector.plugins.jdbc.inject;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.inject.provider.DriverPath;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Abstraction to download the driver jars. */
public class DriversDownloader {

  private static final Logger logger = LoggerFactory.getLogger(DriversDownloader.class);
  private final Path driversPath;
  private final BlobResourceClient blobResourceClient;

  @Inject
  public DriversDownloader(DriverPath path, BlobResourceClient blobResourceClient) {
    this.driversPath = path.get();
    this.blobResourceClient = blobResourceClient;
  }

  /**
   * Download the JDBC drivers from blob store if they do not exist in the machine and return
   * the {@link Path} of the drivers folder.
   */
  public Path download() {
    // Download failures are logged, not thrown, so the returned folder may still lack some jars.
    driversToDownload().forEach(DriverJar::downloadDriver);
    return driversPath;
  }

  /**
   * Get a {@link List} of {@link DriverJar} to be downloaded.
   *
   * @return a {@link List} of {@link DriverJar}
   */
  List<DriverJar> driversToDownload() {
    // Only blobs of type "driver:jdbc" whose local file is absent are fetched. An existing file is
    // never downloaded again, even if the blob changed.
    return blobResourceClient.getByType("driver:jdbc").stream()
        .map(DriverJar::new)
        .filter(j -> !j.exists())
        .collect(Collectors.toList());
  }

  /** Class to download driver Jars. */
  class DriverJar {
    final String id;
    final Path path;

    DriverJar(BlobResource resource) {
      this.id = resource.getId();
      // The local file name is the blob id, so two blobs with the same id map to one file.
      this.path = driversPath.resolve(resource.getId());
    }

    /**
     * Whether the jar exists locally.
     *
     * @return <code>true</code> if the jar exists.
     */
    boolean exists() {
      var exists = Files.exists(this.path);
      logger.info("The driver jar path={} exists[{}].", this.path, exists);
      return exists;
    }

    /** Download and write the driver using the {@link BlobResourceClient}. */
    void downloadDriver() {
      final var ois = blobResourceClient.getInputStream(this.id);
      // An absent stream skips this jar with a warning; other jars still download.
      if (ois.isEmpty()) {
        logger.warn("Can't download blob={}, the InputStream is not present.", this.id);
        return;
      }
      try (var zis = ois.get()) {
        logger.info("writing driver jar to path={}", this.path);
        // The whole blob is read into memory, then written; Files.write creates the file or
        // truncates an existing one.
        Files.write(this.path, zis.readAllBytes());
      } catch (IOException e) {
        logger.error("Error downloading blob - try restarting the plugin service", e);
      }
    }
  }
}
