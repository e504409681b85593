package com.ixsadex.connector.plugins.ftp.client;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Interface for an FTP or SFTP client.
 * <p>
 *  This interface defines the methods that must be implemented by any FTP or SFTP client
 *  used within the connector. It includes methods for initializing the client,
 *  consuming file items, retrieving file content, verifying paths, and closing the connection.
 */
public interface Client extends AutoCloseable {
  void initClient() throws FtpConnectionException;
  /**
   * The consumer receives the starting path itself, not its children. consumeListOfItems, below,
   * hands over one item for each child of folderPath.
   */
  void consumeInitialPath(String folderPath, Consumer<FtpItem> consumer) throws FtpClientException;
  void consumeListOfItems(String folderPath, Consumer<FtpItem> consumer) throws FtpClientException;
  InputStream getFileAsContent(String  filename) throws FtpClientException;
  void verifyPath(String path) throws FtpClientException;
  /**
   * This is redeclared without a throws clause, so callers of close never have to handle checked
   * exceptions.
   */
  @Override
  void close();
}
