/*
 * Unchecked exception that wraps a message and its cause. The private constructor makes the static
 * create method the only way to build one.
 */
package com.ixsadex.connector.plugins.jdbc.exception;

public class JdbcRuntimeException extends RuntimeException {

    private JdbcRuntimeException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public static JdbcRuntimeException create(final String message, final Throwable cause) {
        return new JdbcRuntimeException(message, cause);
    }
}
