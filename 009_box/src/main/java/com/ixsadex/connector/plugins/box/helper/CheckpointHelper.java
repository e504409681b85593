package com.ixsadex.connector.plugins.box.helper;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class CheckpointHelper {

    private CheckpointHelper() {
    }

    /**
     * Microsecond precision and a numeric zone offset, rendered like "... 12:30:45.123456 +0000".
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS Z");

    /**
     * Uses the system default time zone.
     */
    public static String getCurrentTimestamp() {
        return ZonedDateTime.now().format(DATE_FORMATTER);
    }

}
