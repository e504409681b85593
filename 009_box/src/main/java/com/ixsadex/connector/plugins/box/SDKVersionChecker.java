/*
 * Checks a connectors SDK version string against a minimum of 2.0.3 and throws
 * IllegalArgumentException when it falls short. Parsing drops pre-release and build parts, and
 * unparseable input falls back to 0.0.0, which then fails the check.
 */
package com.ixsadex.connector.plugins.box;

import com.github.zafarkhaja.semver.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersionChecker {
    private static final Logger logger = LoggerFactory.getLogger(SDKVersionChecker.class);
    /**
     * Inclusive lower bound, so exactly 2.0.3 passes.
     */
    private static final Version MINIMAL_VERSION = Version.valueOf("2.0.3");
    /**
     * Being below the minimum, this fallback makes unparseable input fail validation.
     */
    private static final Version DEFAULT_VERSION = Version.valueOf("0.0.0");

    private SDKVersionChecker() {
    }

    public static void validateSDKVersion(String version) {
        final Version sdkVersion = getSDKVersion(version);
        if (isSDKVersionValid(sdkVersion)) {
            logger.info("Connectors SDK version={} is valid", sdkVersion);
            return;
        }
        final String msg = String.format("Box connector incompatible version of the sdk. (minimal version=%s, current version=%s)", MINIMAL_VERSION, sdkVersion);
        throw new IllegalArgumentException(msg);
    }

    private static boolean isSDKVersionValid(Version sdkVersion) {
        return sdkVersion.greaterThanOrEqualTo(MINIMAL_VERSION);
    }

    private static Version getSDKVersion(String version) {
        try {
            // Only the major.minor.patch part is compared, so "2.0.3-dev" becomes 2.0.3 and passes
            // instead of ranking below 2.0.3.
            final Version real = Version.valueOf(version);
            // discard potentially added metadata like: '1-dev'
            return Version.valueOf(real.getNormalVersion());
        } catch (Exception ex) {
            // Any parse exception ends here rather than propagating.
            logger.warn("Can't parse SDK version value defaulting to '{}', {}", DEFAULT_VERSION, ex.getMessage());
            return DEFAULT_VERSION;
        }
    }
}
