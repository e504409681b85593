/*
 * Successful check outcome. passed returns true, and getPassedResult keeps the inherited empty
 * Optional.
 */
package com.ixsadex.fusion.connector.checker.output;

public class PassedCheckerResult implements CheckerResult {

    public static PassedCheckerResult passedResult() {
        return new PassedCheckerResult();
    }

    @Override
    public boolean passed() {
        return true;
    }
}
