/*
 * Turns a result set's metadata into the column list used to read and name row values.
 */
package com.ixsadex.connector.plugins.jdbc.client.column;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.input.Column;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Set;

public interface ColumnResolver {

    List<Column> getColumns(ResultSetMetaData rsMetaData) throws JdbcException;

    /**
     * Same as `getColumns`, except that labels found in `knownColumns` are renamed with
     * `fieldPrefix`.
     */
    List<Column> getNestedColumns(ResultSetMetaData rsMetaData, Set<String> knownColumns, String fieldPrefix) throws JdbcException;

}
