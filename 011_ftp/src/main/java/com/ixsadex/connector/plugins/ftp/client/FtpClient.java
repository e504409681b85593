package com.ixsadex.connector.plugins.ftp.client;

import com.ixsadex.connector.plugins.ftp.client.ftp.FtpConnectionPool;
import com.ixsadex.connector.plugins.ftp.client.ftp.FtpInputStream;
import com.ixsadex.connector.plugins.ftp.client.ftp.FtpPathDetector;
import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.helper.PathHelper;
import com.ixsadex.connector.plugins.ftp.retry.RetryHandler;
import com.ixsadex.connector.plugins.ftp.wrapper.RetryConfigWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Client for FTP.
 * <p>
 *  This class implements the {@link Client} interface and provides methods for interacting
 *  with an FTP server. It includes features such as retry mechanisms for robust operations
 *  and connection pooling for efficient resource management.
 */
@Slf4j
public class FtpClient implements Client {

  private final FtpConnectionPool connectionPool;
  private final RetryHandler retryHandler;
  private final FtpPathDetector pathDetector;

  @Inject
  public FtpClient(FtpConnectionPool connectionPool, final RetryConfigWrapper retryConfig) {
    this.connectionPool = connectionPool;
    this.retryHandler = new RetryHandler(retryConfig);
    this.pathDetector = new FtpPathDetector();
  }

  @Override
  public void consumeInitialPath(String currentPath, Consumer<FtpItem> consumer) throws FtpClientException {
    // This is a fallback item built from the path alone. If detection fails, this bare item is
    // still passed to the consumer.
    var info = new FtpItem(currentPath);
    try {
      // Failures here, even after retries, are only logged and never rethrown. A bad starting path
      // therefore does not abort the call.
      info = retrieveItem(currentPath);
    } catch (Exception e) {
      log.error("Error detecting if path if file or folder: {}. Path will be send to Folder processing", currentPath, e);
    }
    consumer.accept(info);
  }

  @Override
  public void consumeListOfItems(String folderPath, Consumer<FtpItem> consumer) throws FtpClientException {
    //Get folder rows listing from FTP
    var files = retryHandler.executeWithRetry(() -> getOrCreateClient().listFiles(folderPath), "listFiles(" + folderPath + ")");

    // A null or empty listing is only logged. The consumer is not called and nothing is thrown.
    if (files == null || files.length == 0) {
      log.info("None item found in path: {}", folderPath);
    } else {
      log.info("Listing items. Found {} items in path: {}", files.length, folderPath);
      consumerItemsFound(folderPath, files, consumer);
    }
  }

  /**
   * Retrieves a file as an InputStream with retry logic.
   *
   * @param path The FTP path for which inputstream to be retrieved.
   * @return InputStream of the specified file.
   * @throws FtpClientException if unable to retrieve the file stream.
   */
  @Override
  public InputStream getFileAsContent(String path) throws FtpClientException {
    // Each attempt asks the pool for a client again instead of reusing one captured before the
    // retry loop.
    return retryHandler.executeWithRetry(() -> {
      // Retrieve the file stream over the pooled connection
      FTPClient ftp = getOrCreateClient();
      InputStream stream = ftp.retrieveFileStream(path);
      // retrieveFileStream returns null when the transfer cannot start. The server's reply code
      // and text go into the exception, and the caller never receives null.
      if (stream == null) {
        int replyCode = ftp.getReplyCode();
        String replyString = ftp.getReplyString();
        log.error("Failed to retrieve file stream for path: {} - {} ({})", path, replyString, replyCode);
        throw new FtpConnectionException("Failed to retrieve file stream for path: " + path + " - " + replyString,replyCode);
      }
      // Wrap the stream together with the client it was opened on
      return new FtpInputStream(stream, ftp);
    }, "getFileAsContent(" + path + ")");
  }

  private void consumerItemsFound(String folderPath, FTPFile[] files, Consumer<FtpItem> consumer) {
    for (FTPFile ftpFile : files) {
      // Skip special directories “.” and “..” to avoid infinite loops
      var childName = PathHelper.getFileName(ftpFile.getName());
      // The name is reduced with getFileName first, so "." and ".." are still recognized when the
      // server lists entries with a path prefix.
      if (".".equals(childName) || "..".equals(childName)) {
        log.info("Skip Item {} in path {}", childName, folderPath);
        continue;
      }
      log.info("Found Item {} in path {}", childName, folderPath);

      // Build full child path and get the FtpItem
      var childPath = PathHelper.buildPath(folderPath, childName);
      // Create FtpItem info to pass to consumer for further processing
      var info = new FtpItem(childPath, childName, ftpFile);

      // Delegate to consumer - it decides if it's a file or folder
      consumer.accept(info);
    }
  }

  /**
   * Retrieves an item from the FTP server with retry logic.
   *
   * @param path The FTP path for which info is to be retrieved.
   * @return FtpItem containing information about the specified path
   * @throws FtpClientException if an error occurs
   */
  public FtpItem retrieveItem(String path) throws FtpClientException {
    var info = new FtpItem(path);
    // The same FtpItem instance is handed to the detector on every attempt. Whatever detect
    // returns becomes the result.
    return retryHandler.executeWithRetry(() -> {
      // Let the path detector decide whether the path is a file or a directory
      FTPClient ftpClient = getOrCreateClient();
      return pathDetector.detect(ftpClient, path, info);
    }, "retrieveItem(" + path + ")");
  }

  private FTPClient getOrCreateClient() throws FtpConnectionException {
    return connectionPool.getOrCreateClient();
  }

  /**
   * Initializes the FTP client with retry logic.
   *
   * @throws FtpConnectionException if client initialization fails.
   */
  @Override
  public void initClient() throws FtpConnectionException {
    try {
      // Initialization only obtains a pooled client under retry and then discards it. Any failure
      // is rewrapped as FtpConnectionException to match the interface.
      retryHandler.executeWithRetry(this::getOrCreateClient, "initClient");
    } catch (FtpClientException e) {
      throw new FtpConnectionException("Failed to initialize client", e);
    }
  }

  @Override
  public void verifyPath(String path) throws FtpClientException {
    try {
      FTPClient client = getOrCreateClient();

      // Use MLST if the server supports it
      if (client.hasFeature("MLST")) {
        FTPFile file = client.mlistFile(path);
        // For this check, a null from mlistFile means the path does not exist.
        if (file == null) {
          throw new FtpClientException("Path does not exist: " + path);
        }
      } else {
        log.info("MLST not supported for server. Skipping path validation for: {}", path);
      }
    } catch (IOException | FtpConnectionException e) {
      log.error("Path verification failed for: {}", path, e);
      throw new FtpClientException("Path does not exist or is not accessible: " + path, e);
    }
  }

  /**
   * Closes the FTP client and releases resources.
   * Closes all connections held by the connection pool.
   */
  @Override
  public void close() {
    // This closes every connection held by the pool, not only one.
    connectionPool.closeAll();
  }
}
