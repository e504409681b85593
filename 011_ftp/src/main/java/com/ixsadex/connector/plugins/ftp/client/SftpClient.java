package com.ixsadex.connector.plugins.ftp.client;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.client.sftp.SftpWrappedClient;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.helper.PathHelper;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.ClientFactory;
import com.ixsadex.connector.plugins.ftp.retry.RetryHandler;
import com.ixsadex.connector.plugins.ftp.wrapper.RetryConfigWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;

/**
 * Client for SFTP.
 * <p>
 *  This class implements the {@link Client} interface and provides methods for interacting
 *  with an SFTP server. It includes features such as retry mechanisms for robust operations
 *  and secure connection management.
 */
@Slf4j
public class SftpClient implements Client {

  private final SFTPClient client;
  private final SSHClient sshClient;
  private final SftpWrappedClient wrappedClient;
  private final RetryHandler retryHandler;

  @Inject
  public SftpClient(ClientFactory<SftpWrappedClient> creator, final RetryConfigWrapper retryConfig) {
    // The SFTP and SSH sessions are created once, here, and every later call shares them. Retries
    // reuse the same session.
    this.wrappedClient = creator.create();
    this.client = wrappedClient.sftp();
    this.sshClient = wrappedClient.ssh();
    this.retryHandler = new RetryHandler(retryConfig);
  }

  @Override
  public void consumeInitialPath(String currentPath, Consumer<FtpItem> consumer) throws FtpClientException {
    var info = new FtpItem(currentPath);
    try {
      // As in FtpClient, if stat fails after its retries, the failure is only logged. The bare
      // path item is then passed on.
      FileAttributes attrs = retryHandler.executeWithRetry(() -> client.stat(currentPath), "stat(" + currentPath + ")");
      //Get the resource name
      var name = PathHelper.getFileName(currentPath);
      info = new FtpItem(currentPath, name, attrs);
    } catch (Exception e) {
      log.error("Error detecting if path if file or folder: {}. Path will be send to Folder processing", currentPath, e);
    }
    consumer.accept(info);
  }

  @Override
  public void consumeListOfItems(String folderPath, Consumer<FtpItem> consumer) throws FtpClientException {
    //Get folder rows listing from SFTP
    var resources = retryHandler.executeWithRetry(() -> client.ls(folderPath), "ls(" + folderPath + ")");
    // This assumes ls returned a non-null list. An empty folder just logs a count of zero and
    // calls no consumer.
    log.info("Listing files. Found {} items in path: {}", resources.size(), folderPath);

    for (RemoteResourceInfo resource : resources) {
      // Skip special directories “.” and “..” to avoid infinite loops
      var childName = PathHelper.getFileName(resource.getName());
      // The name is reduced with getFileName first, so "." and ".." are still recognized when the
      // entry name carries a path.
      if (".".equals(childName) || "..".equals(childName)) {
        log.info("Skip Item {} in path {}", childName, folderPath);
        continue;
      }
      log.info("Found Item {} in path {}", childName, folderPath);
      var attrs = resource.getAttributes();

      // Build full child path and get the FtpItem
      var childPath = PathHelper.buildPath(folderPath, childName);
      // Create FtpItem info to pass to consumer for further processing
      var info = new FtpItem(childPath, childName, attrs);

      // Delegate to consumer - it decides if it's a file or folder
      consumer.accept(info);
    }
  }

  /**
   * Retrieves a file as an InputStream with retry logic.
   *
   * @param path The SFTP path for which inputstream to be retrieved.
   * @return InputStream of the specified file.
   * @throws FtpClientException if unable to retrieve the file stream.
   */
  @Override
  public InputStream getFileAsContent(String path) throws FtpClientException {
    return retryHandler.executeWithRetry(() -> {

      // Retrieve the RemoteFile object for the stream
      RemoteFile file = client.open(path);

      // Read ahead with up to 16 unconfirmed read requests in flight
      return file.new ReadAheadRemoteFileInputStream(16) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            file.close();
          }
        }
      };
    }, "getFileAsContent(" + path + ")");
  }

  /**
   * Initializes the SFTP client. This method is present for interface compliance
   * and does not perform any operation as the client is initialized in the constructor.
   *
   * @throws FtpConnectionException Not explicitly thrown in this implementation but part of interface.
   */
  @Override
  public void initClient() throws FtpConnectionException {

  }

  @Override
  public void verifyPath(String path) throws FtpClientException {
    // Use the stat() method to check if the path exists
    try {
      // There is no retry here, so verification fails on the first error. Every failure is
      // rethrown with the original exception's message.
      FileAttributes attrs = client.stat(path);
      if (attrs.getType() == FileMode.Type.DIRECTORY) {
        // A directory is also listed, so a folder that exists but cannot be read still fails
        // verification.
        client.ls(path);
      }
    } catch (Exception e) {
      log.error("Path verification failed for: {}", path, e);
      throw new FtpClientException(e.getMessage(), e);
    }
  }

  /**
   * Closes the SFTP client and disconnects the SSH client.
   * Handles potential `IOException` during closure, ensuring `disconnectSSHClient`
   * is always called.
   */
  @Override
  public void close() {
    // The SFTP channel runs over the SSH connection, so it is closed first. The finally block
    // makes sure the SSH disconnect runs even when that close fails.
    try {
      client.close();
    } catch (IOException e) {
      log.error("Error closing the SFTP client. {}",e.getMessage());
    } finally {
      disconnectSSHClient();
    }
  }

  /**
   * Disconnects the SSH client if it is currently connected.
   * This method is called within the `close()` method to ensure proper cleanup of the SSH connection.
   */
  private void disconnectSSHClient() {
    try {
      // Disconnect only runs while connected. Any error is logged and swallowed, so close never
      // throws.
      if (sshClient.isConnected()) {
        sshClient.disconnect();
      }
    } catch (Exception e) {
      log.error("Error disconnecting the SSH client. {}",e.getMessage());
    }
  }

}
