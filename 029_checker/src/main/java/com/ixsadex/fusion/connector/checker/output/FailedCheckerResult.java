/*
 * Failed check outcome that carries a set of failure tags. getFailedResult returns this object, so
 * callers can reach the tags through the CheckerResult interface.
 */
package com.ixsadex.fusion.connector.checker.output;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class FailedCheckerResult implements CheckerResult {

    private final Set<String> failures;

    /**
     * Stores the given set as is, without copying it.
     */
    public FailedCheckerResult(Set<String> failures) {
        this.failures = failures;
    }

    @Override
    public boolean passed() {
        return false;
    }

    public static FailedCheckerResult failedResult(String...failures) {
        // Copying the varargs into a new HashSet collapses duplicate tags. Called with no
        // arguments, it yields an empty failure set.
        return new FailedCheckerResult(new HashSet<>(Arrays.asList(failures)));
    }

    public Set<String> getFailures() {
        return failures;
    }

    @Override
    public Optional<FailedCheckerResult> getFailedResult() {
        return Optional.of(this);
    }

}
