/*
 * Base for file and folder views of one path on a pooled disk share. It holds the wrapper and the
 * parsed URI, and answers existence checks by asking the share about input.path(), wrapping any
 * failure in SmbException.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskShareEntry {
    private final static Logger logger = LoggerFactory.getLogger(DiskShareEntry.class);
    final protected DiskShareConnectionPool.DiskShareWrapper share;
    final protected URIMetadata input;

    public DiskShareEntry(DiskShareConnectionPool.DiskShareWrapper share, URIMetadata input) {
        this.share = share;
        this.input = input;
    }

    public boolean exist() throws SmbException {
        // The folder check runs first, so a folder costs one request and a file costs two, because
        // the file check is sent only when the path is not a folder.
        return folderExists() || fileExists();
    }

    public boolean folderExists() throws SmbException {
        logger.info("isFolder input={}", input);
        try {
            return share.diskShare().folderExists(input.path());
        } catch (Exception ex) {
            throw new SmbException("Exception checking folder existence", ex);
        }
    }

    public boolean fileExists() throws SmbException {
        logger.info("isFile input={}", input);
        try {
            return share.diskShare().fileExists(input.path());
        } catch (Exception ex) {
            throw new SmbException("Exception checking file existence", ex);
        }
    }
}
