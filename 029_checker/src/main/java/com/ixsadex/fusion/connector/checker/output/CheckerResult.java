/*
 * Outcome of one check. Implementations define passed, failed is its negation, and both Optional
 * accessors stay empty unless overridden.
 */
package com.ixsadex.fusion.connector.checker.output;

import java.util.Optional;

public interface CheckerResult {
    boolean passed();
    default boolean failed() {
        return !passed();
    }
    default Optional<FailedCheckerResult> getFailedResult() {
        return Optional.empty();
    }
    default Optional<PassedCheckerResult> getPassedResult() {
        return Optional.empty();
    }
}
