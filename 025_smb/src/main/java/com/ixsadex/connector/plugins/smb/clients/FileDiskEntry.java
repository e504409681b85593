/*
 * File view of a share path. getFileMetadata opens the file, reads its security descriptor plus
 * its basic and standard information, and fills an EntryMetadata. getInputStream opens the file
 * and returns a supplier that wraps its content stream. Both open with GENERIC_READ, read-only
 * sharing and FILE_OPEN, so a missing file makes the open fail rather than creating a file.
 * Metadata errors become SmbException, and stream-open errors become the unchecked
 * SmbRuntimeException.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.File;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.exception.SmbRuntimeException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.function.Supplier;

public class FileDiskEntry extends DiskShareEntry {

    public FileDiskEntry(DiskShareConnectionPool.DiskShareWrapper share, URIMetadata input) {
        super(share, input);
    }

    public Supplier<InputStream> getInputStream() {

        try {
            // The file is opened now, when getInputStream is called, not when the supplier runs;
            // the handle is not closed here but passed to SmbInputStream together with its stream.
            File file = share.diskShare().openFile(
                    input.path(),
                    EnumSet.of(AccessMask.GENERIC_READ),
                    null,
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                    SMB2CreateDisposition.FILE_OPEN,
                    null);

            // Each call to get() asks the same open handle for a new input stream and wraps it
            // again.
            return () -> new SmbInputStream(file, file.getInputStream());
        } catch (Exception ex) {
            throw new SmbRuntimeException("Exception getting file's content", ex);
        }
    }

    public EntryMetadata getFileMetadata() throws SmbException {
        // Unlike getInputStream, try-with-resources closes this handle once the metadata has been
        // gathered, including when reading it fails.
        try (File file = share.diskShare().openFile(
                input.path(),
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                null)
        ) {
            // Owner information is requested alongside the DACL, though the builder reads only the
            // DACL.
            SecurityDescriptor securityDescriptor = file.getSecurityInformation(EnumSet.of(
                            SecurityInformation.DACL_SECURITY_INFORMATION,
                            SecurityInformation.OWNER_SECURITY_INFORMATION)
            );

            return EntryMetadata.builder()
                    .withBasicInformation(file.getFileInformation(FileBasicInformation.class))
                    .withStandardInformation(file.getFileInformation(FileStandardInformation.class))
                    .withFileNamesInformation(file.getFileName())
                    .withSecurityDescriptor(securityDescriptor)
                    .build();

        } catch (Exception ex) {
            throw new SmbException("Exception getting file's metadata", ex);
        }
    }
}
