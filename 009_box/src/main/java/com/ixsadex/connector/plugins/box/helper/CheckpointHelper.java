package com.ixsadex.connector.plugins.box.helper;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class CheckpointHelper {

    private CheckpointHelper() {
    }

    /**
     * Microsecond precision and the zone offset as RFC 3339 has it (the events API's created_after),
     * rendered like "...T12:30:45.123456+01:00" ("Z" for UTC).
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX");

    /**
     * Uses the system default time zone.
     */
    public static String getCurrentTimestamp() {
        return ZonedDateTime.now().format(DATE_FORMATTER);
    }

}
