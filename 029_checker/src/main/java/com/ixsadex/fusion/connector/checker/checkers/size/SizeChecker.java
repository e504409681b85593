/*
 * Rejects an input whose reported byte size falls outside the configured range, returning a
 * failure tagged TOO_SMALL or TOO_LARGE, and otherwise a pass. The minimum is tested before the
 * maximum, so each call reports at most one tag.
 */
package com.ixsadex.fusion.connector.checker.checkers.size;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;

public class SizeChecker implements Checker<SizedCheckerInput, SizeLimitConfig> {

    /**
     * These tags become the single member of the failure set, so callers match on these exact
     * strings.
     */
    public static final String TOO_LARGE = "too-large";
    public static final String TOO_SMALL = "too-small";

    private final SizeLimitConfig.Properties sizeLimitConfig;

    public SizeChecker(SizeLimitConfig.Properties sizeLimitConfig) {
        this.sizeLimitConfig = sizeLimitConfig;
    }

    @Override
    public CheckerResult apply(SizedCheckerInput input) {
        long length = input.getSize();
        // Example: with a minimum of 10, a size of 5 fails as too small, while a size of exactly
        // 10 continues.
        if (length < sizeLimitConfig.minSizeBytes().intValue()) {
            return FailedCheckerResult.failedResult(TOO_SMALL);
        }
        // a maximum of -1 means no upper limit
        if (sizeLimitConfig.maxSizeBytes().intValue() != -1 && length > sizeLimitConfig.maxSizeBytes().intValue()) {
            return FailedCheckerResult.failedResult(TOO_LARGE);
        }
        return new PassedCheckerResult();
    }

}
