/*
 * Adapts a Hikari pool to JdbcDataSource, turning an SQLException from getConnection into a
 * JdbcException that keeps the message and the cause.
 */
package com.ixsadex.connector.plugins.jdbc.client.connection.datasource;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * {@link JdbcDataSource} over a Hikari pool; closing it closes the pool.
 */
public class JdbcDataSourceWrapper implements JdbcDataSource {

    private final HikariDataSource dataSource;

    public JdbcDataSourceWrapper(HikariDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws JdbcException {
        try {
            // Each connection is borrowed from the pool, and the caller closes it to return it to
            // the pool.
            return dataSource.getConnection();
        } catch (SQLException e) {
            throw JdbcException.create(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws JdbcException {
        dataSource.close();
    }

}
