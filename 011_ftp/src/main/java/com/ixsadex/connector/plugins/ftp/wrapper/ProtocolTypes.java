/*
 * Enumerates the supported transfer protocols, each with a numeric code. It offers two lookups, by
 * code and by case-insensitive name, and both return null instead of throwing when nothing
 * matches.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum ProtocolTypes {
    FTP(Names.FTP, 0),
    FTPS(Names.FTPS, 1),
    SFTP(Names.SFTP, 2),
    UNKNOWN(Names.UNKNOWN, -1),
    ;

    private final int typeValue;
    private final String displayName;

    ProtocolTypes(String displayName, int typeValue) {
        this.typeValue = typeValue;
        this.displayName = displayName;
    }

    public int getTypeValue() {
        return typeValue;
    }

    /**
     * Linear scan over values(): 2 gives SFTP, -1 gives UNKNOWN, and 5 gives null, which is logged
     * at debug.
     */
    public static ProtocolTypes create(int value) {
        final var baseType = Stream.of(ProtocolTypes.values())
                                   .filter(typeObj -> typeObj.getTypeValue() == value)
                                   .findFirst()
                                   .orElse(null);

        log.debug("Matching baseType={} to actualType={}", value, baseType);

        return baseType;
    }

    public static ProtocolTypes create(String name) {
        try {
            // Uppercasing makes "sftp" resolve to SFTP. An unknown or null name throws inside the
            // try and comes back as null with a warning.
            return ProtocolTypes.valueOf(name.toUpperCase());
        } catch (Exception ex) {
            log.warn("Invalid ProtocolType {}", name, ex);
            return null;
        }
    }

    public static class Names {
        public static final String FTP = "FTP";
        public static final String FTPS = "FTPS";
        public static final String SFTP = "SFTP";
        public static final String UNKNOWN = "UNKNOWN";

        private Names() {
            // Prevent instantiation
        }
    }
}
