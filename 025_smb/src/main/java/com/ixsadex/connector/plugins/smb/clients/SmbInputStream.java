package com.ixsadex.connector.plugins.smb.clients;

import com.hierynomus.smbj.share.File;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content stream of an open share file; closing the stream also closes the file handle.
 */
public class SmbInputStream extends FilterInputStream {

    private final File file;

    public SmbInputStream(File file, InputStream in) {
        super(in);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            file.close();
        }
    }
}
