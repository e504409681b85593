/*
 * Checker input that exposes an item's name as a string.
 */
package com.ixsadex.fusion.connector.checker.input;

public interface NamedCheckerInput extends CheckerInput {
    public String getName();
}
