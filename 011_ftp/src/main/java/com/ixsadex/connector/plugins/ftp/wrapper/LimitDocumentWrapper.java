/*
 * Flattens the optional document-limit section of FtpConfig into fields read once at construction:
 * size bounds, include and exclude regex sets, include and exclude extension sets, a depth limit
 * and two flags. Absent values become 0, false or an empty set, so the set getters never return
 * null. Callers get the same defaults whether the whole section, the properties object or a single
 * value is missing.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.LimitDocumentsConfig;

import java.util.Optional;
import java.util.Set;

public class LimitDocumentWrapper {

    private final int minSizeBytes;
    private final int maxSizeBytes;
    private final Set<String> inclusiveRegexes;
    private final Set<String> exclusiveRegexes;
    private final Set<String> includedFileExtensions;
    private final Set<String> excludedFileExtensions;
    private final int maxDepth;
    private final boolean includeDirectories;
    private final boolean addFailedDocs;

    @Inject
    public LimitDocumentWrapper(FtpConfig configuration) {

        // Resolved once so each field below can start from the same possibly-null section; a null
        // properties object and a missing limitDocument section both end up as null here.
        LimitDocumentsConfig limitDocument = Optional.ofNullable(configuration.properties())
                                                     .map(FtpConfig.Properties::limitDocument)
                                                     .orElse(null);

        // Size bounds default to 0 when the section or the value is missing; this wrapper gives 0
        // no special meaning of its own.
        this.minSizeBytes = Optional.ofNullable(limitDocument)
                                    .map(LimitDocumentsConfig::minSizeBytes)
                                    .orElse(0);

        this.maxSizeBytes = Optional.ofNullable(limitDocument)
                                    .map(LimitDocumentsConfig::maxSizeBytes)
                                    .orElse(0);

        // Set.of() is immutable, so adding to a defaulted set throws
        // UnsupportedOperationException; a set that came from the config is stored and returned as
        // the same reference.
        this.inclusiveRegexes = Optional.ofNullable(limitDocument)
                                        .map(LimitDocumentsConfig::inclusiveRegexes)
                                        .orElse(Set.of());

        this.exclusiveRegexes = Optional.ofNullable(limitDocument)
                                        .map(LimitDocumentsConfig::exclusiveRegexes)
                                        .orElse(Set.of());

        this.includedFileExtensions = Optional.ofNullable(limitDocument)
                                              .map(LimitDocumentsConfig::includedFileExtensions)
                                              .orElse(Set.of());

        this.excludedFileExtensions = Optional.ofNullable(limitDocument)
                                              .map(LimitDocumentsConfig::excludedFileExtensions)
                                              .orElse(Set.of());

        // maxDepth also defaults to 0, and the two flags below default to false, when nothing is
        // configured.
        this.maxDepth = Optional.ofNullable(limitDocument)
                                .map(LimitDocumentsConfig::maxDepth)
                                .orElse(0);

        this.includeDirectories = Optional.ofNullable(limitDocument)
                                          .map(LimitDocumentsConfig::includeDirectories)
                                          .orElse(false);

        this.addFailedDocs = Optional.ofNullable(limitDocument)
                                     .map(LimitDocumentsConfig::addFailedDocs)
                                     .orElse(false);
    }


    public int minSizeBytes() {
        return minSizeBytes;
    }

    public int maxSizeBytes() {
        return maxSizeBytes;
    }

    public Set<String> inclusiveRegexes() {
        return inclusiveRegexes;
    }

    public Set<String> exclusiveRegexes() {
        return exclusiveRegexes;
    }

    public Set<String> includedFileExtensions() {
        return includedFileExtensions;
    }

    public Set<String> excludedFileExtensions() {
        return excludedFileExtensions;
    }

    public int maxDepth() {
        return maxDepth;
    }

    public boolean includeDirectories() {
        return includeDirectories;
    }

    public boolean addFailedDocs() {
        return addFailedDocs;
    }
}
