package com.ixsadex.connector.plugins.ftp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.servers.FtpServers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;

/**
 * A folder tree served over FTP and SFTP on loopback (free ports), and configs pointing at it.
 */
final class FtpFixture implements AutoCloseable {

  static final String USER = "demo";
  static final String PASSWORD = "demo";

  /** The filters the crawl tests use: folders indexed, depth 2, 1000 bytes, no .log, nothing under /private. */
  static final String LIMITS = "\"limitDocument\": {\"includeDirectories\": true, \"maxDepth\": 2, \"maxSizeBytes\": 1000,"
      + " \"excludedFileExtensions\": [\"log\"], \"exclusiveRegexes\": [\".*/private(/.*)?\"]}";

  final Path dir;
  final FtpServer ftp;
  final SshServer sftp;

  FtpFixture(Path dir) throws Exception {
    this.dir = dir;
    Path root = dir.resolve("data");
    write(root, "readme.txt", "Hello from the root\n");
    write(root, "docs/a.txt", "alpha text\n");
    write(root, "docs/b.pdf", "%PDF-1.4 fake\n");
    write(root, "docs/skip.log", "log line\n");
    write(root, "docs/big.bin", "x".repeat(5000));
    write(root, "docs/deep/c.txt", "level three\n");
    write(root, "private/secret.txt", "secret\n");
    ftp = FtpServers.startFtp(0, root, USER, PASSWORD);
    sftp = FtpServers.startSftp(0, root, USER, PASSWORD, dir.resolve("host_key"));
  }

  private static void write(Path root, String name, String text) throws Exception {
    Path file = root.resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  int port(String protocol) {
    return protocol.equals("SFTP") ? sftp.getPort() : FtpServers.ftpPort(ftp);
  }

  String serverUrl(String protocol) {
    return protocol.toLowerCase() + "://127.0.0.1:" + port(protocol);
  }

  /** A whole datasource config for the protocol's server; rest holds more properties, e.g. paths and limits. */
  Map<String, Object> config(String protocol, String password, String rest) throws Exception {
    String json = String.format("{\"id\": \"ftp-test\", \"properties\": {"
            + "\"server\": {\"protocols\": \"%s\", \"host\": \"127.0.0.1\", \"port\": %d},"
            + "\"sftp\": {\"trustedHostKey\": \"%s\"},"
            + "\"authentication\": {\"username\": \"%s\", \"passwordAuth\": {\"password\": \"%s\"}},"
            + "%s}}",
        protocol, port(protocol), FtpServers.fingerprint(sftp), USER, password, rest);
    return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
  }

  /** One run of the plugin through the host stand-in; the state file carries the crawl to the next run. */
  List<Map<String, Object>> crawl(Map<String, Object> config, Path stateFile) {
    return new Host(FTPConnectorPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), stateFile,
        System.out).run();
  }

  @Override
  public void close() throws Exception {
    ftp.stop();
    sftp.stop(true);
  }
}
