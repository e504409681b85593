/*
 * Checker input that exposes an item's MIME type as a string.
 */
package com.ixsadex.fusion.connector.checker.input;

public interface MimeTypeCheckerInput extends CheckerInput {
    public String getMimeType();
}
