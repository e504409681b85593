package com.ixsadex.connector.plugins.web.fetcher.script;

import java.util.Arrays;

/**
 * Base abstract class for passing parameters to the script.
 */
public abstract class ArgsAndReturnType<T> {

    public abstract Class<T> getReturnType();

    public abstract Object[] getArgs();

    /**
     * Validates the passed argument(s).
     * 
     * @throws ScriptRunnerException
     *             If they are invalid.
     */
    public abstract void validateArgs() throws ScriptRunnerException;
    
    /**
     * Equality and hash use only the concrete class and the args array, not the return type, so
     * instances with equal arguments act as the same key in ScriptRunner's cache.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(getArgs());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (null == o) {
            return false;
        }

        if (!getClass().equals(o.getClass())) {
            return false;
        }

        // Arrays.equals compares elements one by one with their own equals.
        if (!Arrays.equals(getArgs(), ((ArgsAndReturnType<?>) o).getArgs())) {
            return false;
        }

        return true;
    }
}
