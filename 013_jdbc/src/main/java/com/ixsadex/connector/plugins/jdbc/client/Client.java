/*
 * Runs SQL over connections from a `ConnectionPool` and returns an open result whose cursor
 * streams rows. Subclasses implement the public query methods on top of the package-level
 * `execute`, which owns the statement setup. Connection, statement and result set live until the
 * returned result is closed. `close` shuts the whole pool, not a single query.
 */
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Client {

    private static final Logger logger = LoggerFactory.getLogger(Client.class);

    /**
     * Shared by every query this client runs; only `close` shuts it down.
     */
    private final ConnectionPool connectionPool;

    @Inject
    public Client(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public abstract JdbcIterator executeQuery(JdbcQuery query) throws JdbcException;

    public abstract JdbcRows executeNestedQuery(JdbcNestedQuery query) throws JdbcException;

    /**
     * The wrapped exception keeps the pool failure's message and that failure's own cause, not the
     * failure itself.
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
     * a fetch size lets the driver bring rows back in batches rather than all at once. With
     * parameters the SQL is prepared and they are bound, in order, to its ? markers.
     */
    JdbcQueryResult execute(String sql, int fetchSize, List<String> parameters) throws JdbcException {
        Connection connection = getConnection();
        Statement statement = null;
        try {
            ResultSet resultSet;
            // With no parameters a plain `Statement` runs the SQL as given, so the SQL must not
            // contain ? markers.
            if (parameters.isEmpty()) {
                statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                statement.setFetchSize(fetchSize);
                resultSet = statement.executeQuery(sql);
            } else {
                PreparedStatement prepared = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                statement = prepared;
                prepared.setFetchSize(fetchSize);
                // JDBC parameter indexes start at 1, so with ["a", "b"] "a" is bound to index 1
                // and "b" to index 2, always as strings.
                for (int i = 0; i < parameters.size(); i++) {
                    prepared.setString(i + 1, parameters.get(i));
                }
                resultSet = prepared.executeQuery();
            }
            return new DefaultJdbcQueryResult(connection, statement, resultSet);
        } catch (SQLException e) {
            // Statement first, then connection; the statement is null if creating it failed and is
            // then skipped. Close errors become suppressed on the SQLException, so the query
            // failure is what the caller sees.
            closeQuietly(statement, e);
            closeQuietly(connection, e);
            throw JdbcException.create(e.getMessage(), e);
        }
    }

    /**
     * A null resource is ignored, and a close error never replaces the original failure.
     */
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
     * Closes the pool itself, ending every connection it holds; errors are logged and not
     * rethrown.
     */
    public void close() {
        try {
            connectionPool.close();
        } catch (Exception e) {
            logger.error("Error while closing connection", e);
        }
    }

}
