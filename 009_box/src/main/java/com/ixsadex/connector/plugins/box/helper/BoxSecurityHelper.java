/*
 * Tells whether security trimming is switched on in the connector properties.
 */
package com.ixsadex.connector.plugins.box.helper;

import com.ixsadex.connector.plugins.box.config.BoxConfig;

import java.util.Optional;

public class BoxSecurityHelper {

    public static boolean isSecurityTrimmingEnabled(BoxConfig.Properties properties) {
        // Absent trimming properties count as disabled, so a null securityTrimmingProperties()
        // returns false instead of throwing.
        return Optional.ofNullable(properties.securityTrimmingProperties())
                .map(s -> s.enableSecurityTrimming())
                .orElse(false);
    }
}
