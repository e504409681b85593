/*
 * Implements the two query paths of `Client`. Each runs the SQL, resolves column names and types
 * from the result's metadata, and wraps the open result in a row source that then owns it. A
 * top-level query returns a `DefaultJdbcIterator`. A nested query returns `DefaultJdbcRows`, with
 * parameters bound and known columns renamed with a prefix. If column resolution fails, the result
 * is closed before the failure is rethrown.
 */
package com.ixsadex.connector.plugins.jdbc.client;

import com.ixsadex.connector.plugins.jdbc.client.column.ColumnResolver;
import com.ixsadex.connector.plugins.jdbc.client.connection.ConnectionPool;
import com.ixsadex.connector.plugins.jdbc.client.iterator.DefaultJdbcIterator;
import com.ixsadex.connector.plugins.jdbc.client.iterator.JdbcIterator;
import com.ixsadex.connector.plugins.jdbc.client.object.ObjectResolver;
import com.ixsadex.connector.plugins.jdbc.client.result.JdbcQueryResult;
import com.ixsadex.connector.plugins.jdbc.client.row.DefaultJdbcRows;
import com.ixsadex.connector.plugins.jdbc.client.row.JdbcRows;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.input.Column;
import com.ixsadex.connector.plugins.jdbc.input.JdbcNestedQuery;
import com.ixsadex.connector.plugins.jdbc.input.JdbcQuery;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClient extends Client {

    private static final Logger logger = LoggerFactory.getLogger(DefaultClient.class);

    private final ColumnResolver columnResolver;
    private final ObjectResolver objectResolver;

    @Inject
    public DefaultClient(ConnectionPool connectionPool,
                         ColumnResolver columnResolver,
                         ObjectResolver objectResolver) {
        super(connectionPool);
        this.columnResolver = columnResolver;
        this.objectResolver = objectResolver;
    }

    @Override
    public JdbcIterator executeQuery(JdbcQuery query) throws JdbcException {
        logger.debug("Query: [{}]", query.sql());
        // The query's limit is passed as the driver fetch size, and no parameters are bound.
        JdbcQueryResult result = execute(query.sql(), query.limit(), List.of());
        try {
            List<Column> columns = columnResolver.getColumns(result.getMetaData());
            return new DefaultJdbcIterator(result, columns, objectResolver);
        } catch (Throwable e) {
            closeAfterFailure(result, e);
            throw e;
        }
    }

    @Override
    public JdbcRows executeNestedQuery(JdbcNestedQuery query) throws JdbcException{
        logger.info("Nested query: [{}]", query);
        // Unlike `executeQuery`, this binds the query's parameters in order to its ? markers.
        JdbcQueryResult result = execute(query.query(), query.fetchSize(), query.parameters());
        try {
            List<Column> columns = columnResolver.getNestedColumns(result.getMetaData(), query.knownColumns(), query.fieldPrefix());
            return new DefaultJdbcRows(result, columns, objectResolver);
        } catch (Throwable e) {
            closeAfterFailure(result, e);
            throw e;
        }
    }

    /**
     * Closing releases the connection and statement held by the result; a close error is kept as
     * suppressed so the first failure stays primary.
     */
    private static void closeAfterFailure(JdbcQueryResult result, Throwable failure) {
        try {
            result.close();
        } catch (Throwable closeError) {
            failure.addSuppressed(closeError);
        }
    }

}
