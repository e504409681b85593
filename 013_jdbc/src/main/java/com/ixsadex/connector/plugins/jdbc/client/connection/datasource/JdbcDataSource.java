/*
 * Source of JDBC connections whose close is narrowed to throw `JdbcException`.
 */
package com.ixsadex.connector.plugins.jdbc.client.connection.datasource;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.sql.Connection;

public interface JdbcDataSource extends AutoCloseable {

    Connection getConnection() throws JdbcException;

    @Override
    void close() throws JdbcException;

}
