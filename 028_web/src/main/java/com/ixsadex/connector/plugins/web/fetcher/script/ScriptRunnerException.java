package com.ixsadex.connector.plugins.web.fetcher.script;

/**
 * General exception to wrap all checked exceptions occurring in the script runner code itself or an inner exception.
 */
public class ScriptRunnerException extends Exception {

    public ScriptRunnerException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying script or lookup exception as the cause.
     */
    public ScriptRunnerException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
