/*
 * Marker type that every checker input interface extends; it declares no methods.
 */
package com.ixsadex.fusion.connector.checker.input;

public interface CheckerInput {}
