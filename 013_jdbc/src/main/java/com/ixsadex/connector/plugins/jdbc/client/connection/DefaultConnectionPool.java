/*
 * Delegates both connection lookup and shutdown straight to the injected `JdbcDataSource`, with no
 * pooling logic of its own.
 */
package com.ixsadex.connector.plugins.jdbc.client.connection;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.connection.datasource.JdbcDataSource;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.sql.Connection;

public class DefaultConnectionPool implements ConnectionPool {

    private final JdbcDataSource dataSource;

    @Inject
    public DefaultConnectionPool(JdbcDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws JdbcException {
        return dataSource.getConnection();
    }

    @Override
    public void close() throws JdbcException {
        dataSource.close();
    }

}
