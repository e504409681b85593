package com.ixsadex.connector.plugins.ftp.client.ftp;

import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionRuntimeException;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.ClientFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each thread its own FTPClient, keyed by thread, so this pool never gives one thread's
 * client to another thread.
 */
public class FtpConnectionPool {

  private static final Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);
  private final ConcurrentHashMap<String, FTPClient> clientsByThreadId = new ConcurrentHashMap<>();
  private final ClientFactory<? extends FTPClient> factory;

  public FtpConnectionPool(ClientFactory<? extends FTPClient> factory) {
    this.factory = factory;
  }


  /**
   * Return a client for this thread, creates a new one if it doesn't exist
   *
   * @return the client bound to the current thread
   * @throws FtpConnectionException if the client could not be created
   */

  public FTPClient getOrCreateClient() throws FtpConnectionException {
    // Thread names can repeat, so the identity hash is appended to keep same-named threads apart,
    // e.g. "worker-1-12345".
    String threadKey = Thread.currentThread().getName() + "-" + System.identityHashCode(Thread.currentThread());

    try {

      // computeIfAbsent calls the factory at most once per key. If the factory throws, no entry is
      // stored, so the next call tries again.
      return clientsByThreadId.computeIfAbsent(threadKey, id -> {
        //  Only creates new client if none exists for this thread
        logger.info("Creating new FTPClient for threadName-id: {}", threadKey);
        return factory.create();
      });

    } catch (FtpConnectionRuntimeException e) {
      // Turns the runtime exception thrown inside the lambda into the checked exception this
      // method declares.
      throw new FtpConnectionException(e.getMessage(), e.getCause());
    }
  }

  /**
   * Close all connections
   */
  public void closeAll() {
    // Disconnect runs in finally, so it happens even when logout fails. Errors are logged per
    // client, so one failing client does not stop the others.
    clientsByThreadId.forEach((key, client) -> {
      try {
        client.logout();
      } catch (Exception e) {
        logger.error("Error logging out FTPClient for key: {}. {}", key, e.getMessage());
      } finally {
        disconnectClient(key, client);
      }
    });
    // After clearing, the next getOrCreateClient call on any thread builds a fresh client.
    clientsByThreadId.clear();
    logger.info("All FTPClients closed and cleared");
  }


  /**
   * Skips clients that are not connected. Failures are logged, not rethrown.
   */
  private void disconnectClient(String key, FTPClient client) {
    try {
      if (client.isConnected()) {
        client.disconnect();
      }
    } catch (Exception e) {
      logger.error("Error disconnecting FTPClient for key: {} {}", key, e.getMessage());
    }
  }

}
