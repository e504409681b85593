/*
 * Caches one authenticated SMB disk share per share name, resolved server address and calling
 * thread, in a Guava cache capped at 1000 entries that expire 10 minutes after creation.
 * getDiskShare resolves the host, and connectShare fetches the entry or builds it through
 * shareLoader, which connects, authenticates with the configured credentials and opens the share.
 * Any removal from the cache passes the wrapper to the removal listener, which closes its share,
 * session and connection. close() invalidates every entry, so all open wrappers get closed.
 * Resolution, load and connection failures surface as SmbException.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;
import com.ixsadex.connector.plugins.smb.config.AuthenticationConfig;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskShareConnectionPool implements AutoCloseable {
    private final static Logger logger = LoggerFactory.getLogger(DiskShareConnectionPool.class);
    private final SMBClient client;
    private final AuthenticationConfig.Properties connectionProperties;

    public DiskShareConnectionPool(AuthenticationConfig.Properties connectionProperties, SMBClient client) {
        this.connectionProperties = connectionProperties;
        this.client = client;
    }

    /**
     * Guava calls this for every removal cause (size eviction, expiry, explicit invalidate), so a
     * wrapper obtained from the pool is closed as soon as its entry leaves the cache.
     */
    private final RemovalListener<String, DiskShareWrapper> removalListener = removal -> {
        DiskShareWrapper wrapper = removal.getValue();
        wrapper.close();
    };

    /**
     * Expiry counts from when the entry was written, not from its last use, so even a busy share
     * is reconnected after 10 minutes.
     */
    private final Cache<String, DiskShareWrapper> shares = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .removalListener(removalListener).build();

    public DiskShareWrapper getDiskShare(URIMetadata input) throws SmbException {
        try {
            // Keying by resolved address lets two host names for the same address reuse one entry;
            // an unknown host becomes an SmbException.
            InetAddress inetAddress = InetAddress.getByName(input.server());
            return connectShare(inetAddress.getHostAddress(), input);
        } catch (UnknownHostException ex) {
            throw new SmbException(ex.getMessage(), ex);
        }
    }

    private DiskShareWrapper connectShare(String ip, URIMetadata input) throws SmbException {
        // one share connection per share, server address and thread
        String shareKey = String.format("%s-%s-%d", input.share(), ip, Thread.currentThread().getId());
        try {
            DiskShareWrapper share = shares.get(shareKey, shareLoader(ip, input));
            // A cached share whose connection has dropped is invalidated, which closes it through
            // the listener, and is then loaded again exactly once; a failure during that reload
            // propagates.
            if (share.share.isConnected()) {
                return share;
            }
            shares.invalidate(shareKey);
            return shares.get(shareKey, shareLoader(ip, input));
        } catch (UncheckedExecutionException | ExecutionException ex) {
            shares.invalidate(shareKey);
            String error = String.format("Can't get '%s' - Error[%s]", input, ex.getCause().getMessage());
            throw new SmbException(error, ex.getCause());
        }
    }

    private Callable<DiskShareWrapper> shareLoader(String ip, URIMetadata input) {
        return () -> {
                // The outer try turns IOException from connecting or authenticating into
                // SmbException; other exceptions pass through unchanged.
                try {
                    Connection connection = client.connect(ip);
                    Session session = null;
                    try {
                    // Credentials come from the properties given at construction, and the password
                    // is copied into a new char array on each load.
                    AuthenticationContext ac = new AuthenticationContext(
                            connectionProperties.username(),
                            connectionProperties.password().toCharArray(),
                            connectionProperties.domain());

                    session = connection.authenticate(ac);
                    Share shared = session.connectShare(input.share());
                    // Shares that are not disk shares are rejected: the share is closed here, and
                    // the catch below then closes the session and connection.
                    if (!(shared instanceof DiskShare)) {
                        shared.close();
                        throw new SmbException(String.format("Input [%s] it is not a diskShare", input));
                    }
                    logger.debug("Connected to share={}", input);
                    return new DiskShareWrapper(connection, session, (DiskShare) shared);
                    } catch (Exception e) {
                        try {
                            if (session != null) {
                                session.close();
                            }
                        } catch (Exception suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        try {
                            connection.close();
                        } catch (Exception suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        throw e;
                    }
                } catch (IOException e) {
                    throw new SmbException(e.getMessage(), e);
                }
        };
    }

    @Override
    public void close() {
        shares.invalidateAll();
    }

    /**
     * Owns the connection, session and share of one cache entry; close() releases them in the
     * reverse of the order they were opened, share first.
     */
    public static class DiskShareWrapper implements AutoCloseable {
        private final Connection connection;
        private final Session session;
        private final DiskShare share;

        public DiskShareWrapper(Connection connection, Session session, DiskShare share) {
            this.connection = connection;
            this.session = session;
            this.share = share;
        }

        public DiskShare diskShare() {
            return share;
        }

        public Session session() {
            return session;
        }

        @Override
        public void close() {
            logger.info("Closing disk share={}", share);
            closeQuietly(share);
            closeQuietly(session);
            closeQuietly(connection);
        }

        /**
         * Each close failure is logged and swallowed, so one failing close never stops the rest
         * from closing.
         */
        private <T extends AutoCloseable> void closeQuietly(T closable) {
            try {
                closable.close();
            } catch (Exception e) {
                logger.warn("Problem closing={} {}", closable.getClass(), e.getMessage());
            }
        }
    }

}
