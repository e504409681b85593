/*
 * Resolves the crawl paths once, at construction. Missing properties, a missing path list or an
 * empty list all fall back to the single path "/"; otherwise the configured list is kept as given.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.ixsadex.connector.plugins.ftp.config.FtpConfig;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * The paths to crawl; none configured means the whole server, from "/".
 */
public class FtpConfigWrapper {

    private final List<String> paths;

    @Inject
    public FtpConfigWrapper(FtpConfig configuration) {
        this.paths = Optional.ofNullable(configuration.properties())
                             .map(FtpConfig.Properties::paths)
                             .filter(list -> !list.isEmpty())
                             .orElse(List.of("/"));
    }

    public List<String> paths() {
        return paths;
    }
}
