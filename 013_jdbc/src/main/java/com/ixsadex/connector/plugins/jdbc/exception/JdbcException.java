/*
 * Checked exception that pairs a message with its cause. The private constructor leaves the static
 * factory as the only way to build one.
 */
package com.ixsadex.connector.plugins.jdbc.exception;

public class JdbcException extends Exception {

    private JdbcException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public static JdbcException create(final String message, final Throwable cause) {
        return new JdbcException(message, cause);
    }


}
