/*
 * Copies one blob from the blob store client into a local directory and returns the local path for
 * the configured file ID. The ID, client and target directory are fixed at construction. Each
 * get() looks up the blob by ID, writes its bytes into the directory and builds the file name from
 * the ID. A failed download is logged and any partial file is removed, but get() still returns the
 * path.
 */
package com.ixsadex.connector.plugins.fileupload.inject;

import com.ixsadex.connector.plugins.fileupload.config.ConfigWrapper;
import com.ixsadex.connector.plugins.fileupload.provider.BlobStorePath;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DownloadFile {

    private final  BlobResourceClient blobResourceClient;
    private final Path filePath;
    private final String fileId;

    @Inject
    public DownloadFile(ConfigWrapper config, BlobResourceClient blobResourceClient, BlobStorePath blobStorePath) {

        this.fileId = config.fileId();
        this.blobResourceClient = blobResourceClient;
        this.filePath = blobStorePath.get();
    }

    public Path get() {
        fileToDownload().ifPresent(Blob::getFile);

        // An ID with slashes keeps only its last segment as the file name, so a/b/c.txt maps to
        // c.txt in the directory; other IDs are used whole.
        if (fileId.contains("/")) {
            return filePath.resolve(getFilePath());
        }
        return filePath.resolve(fileId);
    }

    // Last segment of the file ID, used as the local file name.
    private String getFilePath() {
        return fileId.split("/")[fileId.split("/").length - 1];
    }

    /**
     * Takes the first resource returned for the ID. If there is none, the result is empty and
     * get() skips the download.
     */
    private Optional<Blob> fileToDownload() {
        return blobResourceClient
                .getById(fileId)
                .stream().map(blobResource -> new Blob((blobResource)))
                .findFirst();
    }

    private class Blob {
        final String id;
        final Path path;

        public Blob(BlobResource resource) {
            this.id = resource.getId();
            if (id.contains("/")) {
                path = filePath.resolve(getFilePath());
            } else {
                path = filePath.resolve(resource.getId());
            }
        }

        void getFile() {

            log.info("The blob path={} exists[{}].", path, Files.exists(path));

            Optional<InputStream> ois = blobResourceClient.getInputStream(id);
            if (ois.isEmpty()) {
                log.error("file don't exist");
                return;
            }

            try(InputStream zis = ois.get()) {
                log.info("writing {} to path={}", id, path);
                // readAllBytes loads the whole blob into memory before writing, and Files.write
                // creates the target file or truncates it.
                Files.write(path, zis.readAllBytes());
            } catch (IOException e) {
                log.error("Error downloading blob - try restarting the plugin service", e);
                try {
                    Files.deleteIfExists(path);
                } catch (IOException deleteError) {
                    log.error("Could not remove local copy at path={}", path, deleteError);
                }
            }
        }
    }
}
