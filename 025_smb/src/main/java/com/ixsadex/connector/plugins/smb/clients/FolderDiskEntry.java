/*
 * Folder view of a share path. getChildren lists the directory and returns the full path of each
 * child. getFolderMetadata opens the directory read-only and gathers the same metadata that
 * FileDiskEntry gathers for files. Failures in either method are wrapped in SmbException.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.google.common.base.Strings;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.Directory;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

public class FolderDiskEntry extends DiskShareEntry {

    public FolderDiskEntry(DiskShareConnectionPool.DiskShareWrapper share, URIMetadata input) {
        super(share, input);
    }

    public List<String> getChildren() throws SmbException {
        try {
            // Listing includes "." and "..", which would point back to the folder and its parent,
            // so both are dropped. Files and subfolders are returned alike, with nothing to tell
            // them apart.
            return share.diskShare().list(input.path())
                    .stream()
                    .filter(it -> !it.getFileName().equals(".") && !it.getFileName().equals(".."))
                    .map(f -> newPath(input.path(), f.getFileName()))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            throw new SmbException("Exception listing folder's children", ex);
        }
    }

    private static String newPath(String path, String fileName) {
        // An empty or null path is the share root, where a child's path is just its name. Example:
        // path "a/b" with child "c.txt" gives "a/b/c.txt", while the root gives "c.txt".
        if (Strings.isNullOrEmpty(path)) {
            return fileName;
        }

        return path + "/" + fileName;
    }

    public EntryMetadata getFolderMetadata() throws SmbException {
        // Opened read-only with FILE_OPEN, so a missing folder makes the open fail rather than
        // creating one; try-with-resources closes the handle after use.
        try (Directory directory = share.diskShare().openDirectory(
                input.path(),
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                null)
        ) {
            SecurityDescriptor securityDescriptor = directory.getSecurityInformation(EnumSet.of(
                            SecurityInformation.DACL_SECURITY_INFORMATION,
                            SecurityInformation.OWNER_SECURITY_INFORMATION)
            );

            return EntryMetadata.builder()
                    .withBasicInformation(directory.getFileInformation(FileBasicInformation.class))
                    .withStandardInformation(directory.getFileInformation(FileStandardInformation.class))
                    .withFileNamesInformation(directory.getFileName())
                    .withSecurityDescriptor(securityDescriptor)
                    .build();

        } catch (Exception ex) {
            throw new SmbException("Exception getting folder's metadata", ex);
        }
    }
}
