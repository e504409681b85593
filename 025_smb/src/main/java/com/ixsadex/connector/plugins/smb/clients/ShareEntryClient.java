/*
 * Gives out share, folder and file entry objects for a URI. Each one pairs the pooled disk-share
 * connection for that URI with the URI itself. All three lookups get the connection from the
 * injected pool, and this class caches nothing.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareEntryClient implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ShareEntryClient.class);

    private final DiskShareConnectionPool diskShareConnectionPool;

    @Inject
    public ShareEntryClient(DiskShareConnectionPool diskShareConnectionPool) {
        this.diskShareConnectionPool = diskShareConnectionPool;
    }

    /**
     * An SmbException from the pool reaches the caller unchanged, and in that case no entry is
     * created.
     */
    public DiskShareEntry getDiskShare(URIMetadata input) throws SmbException {
        logger.debug("Getting Share of input={}", input);
        final DiskShareConnectionPool.DiskShareWrapper diskShareWrapper =  diskShareConnectionPool.getDiskShare(input);

        return new DiskShareEntry(diskShareWrapper, input);
    }

    public FolderDiskEntry getFolder(URIMetadata input) throws SmbException {
        logger.debug("Getting folder of input={}", input);
        final DiskShareConnectionPool.DiskShareWrapper diskShareWrapper = diskShareConnectionPool.getDiskShare(input);

        return new FolderDiskEntry(diskShareWrapper, input);
    }

    public FileDiskEntry getFile(URIMetadata input) throws SmbException {
        logger.debug("Getting file of input={}", input);
        final DiskShareConnectionPool.DiskShareWrapper diskShareWrapper = diskShareConnectionPool.getDiskShare(input);
        return new FileDiskEntry(diskShareWrapper, input);
    }

    /**
     * Empty because the client holds no resources of its own; the injected pool is left to its
     * owner.
     */
    @Override
    public void close() {}
}
