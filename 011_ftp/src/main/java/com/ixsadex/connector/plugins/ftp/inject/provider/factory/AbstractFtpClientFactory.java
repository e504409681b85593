/*
 * Shared connect-and-login sequence for commons-net FTP clients. Subclasses supply createClient,
 * and postAuthentication is an optional hook. create() builds and configures a client and
 * connects. It then logs in, switches to passive mode and binary transfers, and runs the hook,
 * returning a client ready for use. Checked failures become FtpConnectionException inside connect
 * and authenticate, and create() turns them into FtpConnectionRuntimeException for callers.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider.factory;

import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionRuntimeException;
import com.ixsadex.connector.plugins.ftp.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ConnectionConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

import java.io.IOException;
import java.net.UnknownHostException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

@Slf4j
public abstract class AbstractFtpClientFactory<T extends FTPClient> implements ClientFactory<T> {

  protected final ConnectionConfigWrapper connectionWrapper;
  protected final ServerConfigWrapper serverWrapper;
  protected final AuthConfigWrapper authWrapper;

  protected AbstractFtpClientFactory(
      ConnectionConfigWrapper connectionWrapper,
      ServerConfigWrapper serverWrapper,
      AuthConfigWrapper authWrapper) {
    this.connectionWrapper = connectionWrapper;
    this.serverWrapper = serverWrapper;
    this.authWrapper = authWrapper;
  }

  @Override
  public T create() {
    try {
      // preBuild must come first so the timeouts and buffer size are in place before connect()
      // opens the socket.
      T client = preBuild();
      connect(client);
      try {
        authenticate(client);
      } catch (FtpConnectionException e) {
        try {
          client.disconnect();
        } catch (IOException ignored) {
          // The original failure is reported below.
        }
        throw e;
      }
      return client;
    } catch (FtpConnectionException e) {
      log.error("Failed to connect to FTP server", e);
      // The runtime exception carries the message and the checked exception's cause, not the
      // checked exception itself.
      throw new FtpConnectionRuntimeException(e.getMessage(), e.getCause());
    }
  }

  protected void connect(T client) throws FtpConnectionException {
    try {
      client.connect(serverWrapper.hostname(), serverWrapper.port());
      int reply = client.getReplyCode();
      // Any reply outside 200-299 counts as a refused connection. For example, a 421 greeting
      // disconnects and throws with code 421.
      if (!FTPReply.isPositiveCompletion(reply)) {
        client.disconnect();
        throw new FtpConnectionException("Connection failure: " + client.getReplyString(), reply);
      }
      log.info("Successfully connected to the server: {}", serverWrapper.serverUrl());
    } catch (UnknownHostException e) {
      throw new FtpConnectionException("UnknownHost", e);
    } catch (IOException e) {
      throw new FtpConnectionException("Connection failure. " + e.getMessage(), e);
    }
  }

  protected void authenticate(T client) throws FtpConnectionException {
    try {
      boolean authenticated;
      if (authWrapper.passAuthWrapper().isAnonymous()) {
        // Anonymous mode ignores the configured credentials and sends the fixed pair
        // anonymous/anonymous.
        authenticated = client.login("anonymous", "anonymous");
      } else {
        authenticated = client.login(authWrapper.passAuthWrapper().username(),
            authWrapper.passAuthWrapper().password());
      }
      if (!authenticated) {
        throw new FtpConnectionException(
            "Authentication failure: " + client.getReplyString(), client.getReplyCode());
      }
      log.info("Successfully authenticated to the server: {}", serverWrapper.serverUrl());
      client.enterLocalPassiveMode();
      // Binary type keeps the server from converting line endings in transferred files.
      client.setFileType(FTP.BINARY_FILE_TYPE);

      // Template method for subclass-specific authentication logic
      postAuthentication(client);
    } catch (IOException e) {
      throw new FtpConnectionException("Authentication failure. " + e.getMessage(), e);
    }
  }

  /**
   * Template method for subclasses to perform protocol-specific authentication operations.
   * Called after successful basic authentication and after setting passive mode and file type.
   * Default implementation does nothing.
   * @param client the FTP client
   * @throws IOException if execution fails
   */
  protected void postAuthentication(T client) throws IOException {
    // Default: no additional steps
  }

  public T preBuild() {
    T client = createClient();
    configureClient(client);
    return client;
  }

  protected void configureClient(T client) {
    // The connection timeout is also used as the default socket timeout, so slow control-channel
    // replies are bounded by it too.
    client.setConnectTimeout(connectionWrapper.connectionTimeout());
    client.setDefaultTimeout(connectionWrapper.connectionTimeout());
    client.setDataTimeout(connectionWrapper.dataTimeout());
    // 1024 * 1024 = 1,048,576 bytes of transfer buffer per client.
    client.setBufferSize(1024 * 1024);
  }

  protected abstract T createClient();

}
