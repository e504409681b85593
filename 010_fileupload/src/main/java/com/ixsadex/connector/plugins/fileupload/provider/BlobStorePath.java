/*
 * Abstraction that supplies the directory path used for blob storage.
 */
package com.ixsadex.connector.plugins.fileupload.provider;

import java.nio.file.Path;

public interface BlobStorePath {
    Path get();
}
