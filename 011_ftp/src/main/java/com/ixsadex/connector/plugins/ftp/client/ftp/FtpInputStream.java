/*
 * Wraps an FTP data stream so that closing it also finishes the transfer on the control
 * connection. Reads pass straight to the wrapped stream, and close() first closes that stream,
 * then calls completePendingCommand once to read the server's final reply.
 */
package com.ixsadex.connector.plugins.ftp.client.ftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;

@Slf4j
public class FtpInputStream extends FilterInputStream {

  private final FTPClient ftpClient;
  /**
   * Set on the first close, so repeated close calls never ask for the pending reply a second time.
   */
  private boolean commandCompleted = false;

  public FtpInputStream(InputStream in, FTPClient ftpClient) {
    super(in);
    this.ftpClient = ftpClient;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    try {
      if (in != null) {
        super.close();
      }
    } catch (IOException e) {
      log.warn("Error closing underlying stream: {}", e.getMessage());
    } finally {
      // Runs in finally so the reply is still consumed when closing the data stream threw.
      if (!commandCompleted) {
        commandCompleted = true;
        try {
          if (ftpClient.isConnected() && ftpClient.completePendingCommand()) {
            log.debug("FTP command completed successfully");
          } else {
            log.warn("Failed to complete FTP command");
          }
        } catch (IOException e) {
          log.warn("Error completing pending FTP command: {}", e.getMessage());
        }
      }
    }
  }
}
