/*
 * Copies the file ID and media type out of the injected connector config once, and exposes them
 * through fluent getters named like the fields.
 */
package com.ixsadex.connector.plugins.fileupload.config;

import javax.inject.Inject;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class ConfigWrapper {

    private final String fileId;
    private final String mediaType;

    @Inject
    public ConfigWrapper (FileUploadConfig config) {
        this.fileId = config.properties().fileId();
        this.mediaType = config.properties().mediaType();
    }

}
