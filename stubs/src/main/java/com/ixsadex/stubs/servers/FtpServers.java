// Stand-in for a real FTP or SFTP server: starts Apache MINA FtpServer or Apache MINA SSHD (SFTP) on loopback, serving one folder.
package com.ixsadex.stubs.servers;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * {@code FtpServers <ftp|sftp> <port> <data folder> <user> <password>}: serves the folder as the
 * user's root until stopped. SFTP keeps its host key in {@code sftp_host_key} beside the folder and
 * prints the key's fingerprint for the connector's trustedHostKey.
 */
public final class FtpServers {

  private static final String HOST = "127.0.0.1";

  private FtpServers() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("Usage: FtpServers <ftp|sftp> <port> <data folder> <user> <password>");
      System.exit(2);
    }
    Path folder = Path.of(args[2]).toAbsolutePath();
    int port = Integer.parseInt(args[1]);
    if (args[0].equalsIgnoreCase("sftp")) {
      SshServer sshd = startSftp(port, folder, args[3], args[4], folder.resolveSibling("sftp_host_key"));
      System.out.println("SFTP server on " + HOST + ":" + sshd.getPort() + " serving " + folder);
      System.out.println("trustedHostKey: " + fingerprint(sshd));
    } else {
      FtpServer ftp = startFtp(port, folder, args[3], args[4]);
      System.out.println("FTP server on " + HOST + ":" + ftpPort(ftp) + " serving " + folder);
    }
    Thread.currentThread().join();
  }

  /** An FTP server on loopback (port 0: any free port, see {@link #ftpPort}). */
  public static FtpServer startFtp(int port, Path folder, String user, String password) throws FtpException {
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(HOST);
    listener.setPort(port);
    factory.addListener("default", listener.createListener());
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    factory.setUserManager(users.createUserManager());
    BaseUser account = new BaseUser();
    account.setName(user);
    account.setPassword(password);
    account.setHomeDirectory(folder.toString());
    factory.getUserManager().save(account);
    FtpServer server = factory.createServer();
    server.start();
    return server;
  }

  public static int ftpPort(FtpServer server) {
    return ((DefaultFtpServer) server).getListener("default").getPort();
  }

  /** An SFTP server on loopback (port 0: any free port, see {@link SshServer#getPort()}). */
  public static SshServer startSftp(int port, Path folder, String user, String password, Path hostKey)
      throws IOException {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost(HOST);
    sshd.setPort(port);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
    sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
    sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(folder));
    sshd.start();
    return sshd;
  }

  /** The server's host key fingerprint, "SHA256:...". */
  public static String fingerprint(SshServer sshd) throws IOException {
    try {
      return KeyUtils.getFingerPrint(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
