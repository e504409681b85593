// Stand-in for the connector host's blob store: blobs are the files under a local folder.
package com.ixsadex.fusion.connector.host;

import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A blob's id is its path relative to the folder, with '/'. Its type comes from the optional
 * {@code types.properties} in the folder ({@code <id>=<type>}); the default type is "file".
 */
public class LocalBlobResourceClient implements BlobResourceClient {

  public static final String TYPES_FILE = "types.properties";

  private final Path folder;

  public LocalBlobResourceClient(Path folder) {
    this.folder = folder.toAbsolutePath().normalize();
  }

  /** A blob of the folder. */
  public record LocalBlob(String id, String type, Path path) implements BlobResource {
    @Override
    public String getId() {
      return id;
    }

    public String getType() {
      return type;
    }
  }

  @Override
  public Optional<BlobResource> getById(String id) {
    return blob(id).map(b -> b);
  }

  @Override
  public List<BlobResource> getByType(String type) {
    if (!Files.isDirectory(folder)) {
      return List.of();
    }
    Properties types = types();
    try (Stream<Path> files = Files.walk(folder)) {
      return files.filter(Files::isRegularFile)
          .map(p -> folder.relativize(p).toString().replace('\\', '/'))
          .filter(id -> !id.equals(TYPES_FILE))
          .sorted()
          .map(id -> new LocalBlob(id, types.getProperty(id, "file"), folder.resolve(id)))
          .filter(b -> b.type().equals(type))
          .collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Optional<InputStream> getInputStream(String id) {
    return blob(id).map(b -> {
      try {
        return Files.newInputStream(b.path());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  private Optional<LocalBlob> blob(String id) {
    if (id == null || id.equals(TYPES_FILE)) {
      return Optional.empty();
    }
    Path path = folder.resolve(id).normalize();
    if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
      return Optional.empty();
    }
    return Optional.of(new LocalBlob(id, types().getProperty(id, "file"), path));
  }

  private Properties types() {
    Properties types = new Properties();
    Path file = folder.resolve(TYPES_FILE);
    if (Files.isRegularFile(file)) {
      try (Reader r = Files.newBufferedReader(file)) {
        types.load(r);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return types;
  }
}
