/*
 * Checker input that exposes an item's size in bytes as a long.
 */
package com.ixsadex.fusion.connector.checker.input;

public interface SizedCheckerInput extends CheckerInput {
    public long getSize();
}
