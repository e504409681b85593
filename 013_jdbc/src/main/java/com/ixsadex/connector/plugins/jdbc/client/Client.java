package com.ixsadex.connector.plugins.jdbc.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.connection.ConnectionPool;
import com.ixsadex.connector.plugins.jdbc.client.iterator.JdbcIterator;
import com.ixsadex.connector.plugins.jdbc.client.result.DefaultJdbcQueryResult;
import com.ixsadex.connector.plugins.jdbc.client.result.JdbcQueryResult;
import com.ixsadex.connector.plugins.jdbc.client.row.JdbcRows;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.input.JdbcNestedQuery;
import com.ixsadex.connector.plugins.jdbc.input.JdbcQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for clients that run SQL over connections taken from the injected pool.
 */
public abstract class Client {

    private static final Logger logger = LoggerFactory.getLogger(Client.class);

    private final ConnectionPool connectionPool;

    @Inject
    public Client(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public abstract JdbcIterator executeQuery(JdbcQuery query) throws JdbcException;

    public abstract JdbcRows executeNestedQuery(JdbcNestedQuery query) throws JdbcException;

    /**
     * Any failure from the pool surfaces as JdbcException, carrying the message and the underlying
     * cause.
     */
    private Connection getConnection() throws JdbcException {
        try {
            return connectionPool.getConnection();
        } catch (Exception e) {
            throw JdbcException.create(e.getMessage(), e.getCause());
        }
    }

    /**
     * On success nothing opened here is closed here. The connection, statement and result set go to the
     * returned result, and whoever holds it must close it. The forward-only, read-only cursor with
     * a fetch size lets the driver bring rows back in batches rather than all at once.
     */
    JdbcQueryResult execute(String sql, int fetchSize) throws JdbcException {
        Connection connection = getConnection();
        Statement statement = null;
        try {
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(fetchSize);
            ResultSet resultSet = statement.executeQuery(sql);
            return new DefaultJdbcQueryResult(connection, statement, resultSet);
        } catch (SQLException e) {
            closeQuietly(statement, e);
            closeQuietly(connection, e);
            throw JdbcException.create(e.getMessage(), e);
        }
    }

    private static void closeQuietly(AutoCloseable resource, Exception failure) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception closeError) {
            failure.addSuppressed(closeError);
        }
    }

    /**
     * Closes the whole pool, not one query's connection. Errors are logged and swallowed, so
     * callers never see an exception from close.
     */
    public void close() {
        try {
            connectionPool.close();
        } catch (Exception e) {
            logger.error("Error while closing connection", e);
        }
    }

}
