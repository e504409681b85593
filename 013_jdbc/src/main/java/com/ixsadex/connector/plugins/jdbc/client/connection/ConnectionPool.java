/*
 * Supplies JDBC connections and shuts down the source behind them.
 */
package com.ixsadex.connector.plugins.jdbc.client.connection;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.sql.Connection;

public interface ConnectionPool {

    Connection getConnection() throws JdbcException;

    void close() throws JdbcException;

}
