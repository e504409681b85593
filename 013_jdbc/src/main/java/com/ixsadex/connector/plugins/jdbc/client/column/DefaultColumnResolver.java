/*
 * Builds one `Column` per result-set column, holding its 1-based index, its label and the Java
 * class the driver reports for it. The nested variant renames labels that match a known set,
 * ignoring case, by prepending a prefix and capitalising the label's first letter. Per-column
 * failures surface as runtime exceptions inside the stream and are rewrapped as `JdbcException` by
 * the public method.
 */
package com.ixsadex.connector.plugins.jdbc.client.column;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.input.Column;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DefaultColumnResolver implements ColumnResolver {

    @Override
    public List<Column> getColumns(ResultSetMetaData rsMetaData) throws JdbcException {
        try {
            // Metadata indexes run from 1 to the column count inclusive; zero columns yields an
            // empty list.
            return IntStream.rangeClosed(1, rsMetaData.getColumnCount()).
                    mapToObj(index -> buildColumn(index, rsMetaData)).collect(Collectors.toList());
        } catch (Exception e) {
            throw JdbcException.create(e.getMessage(), e);
        }
    }

    private Column buildColumn(int index, ResultSetMetaData rsMetaData) {
        try {
            // The type comes from the driver's reported class name; a class that cannot be loaded
            // fails the whole column list.
            Class<?> type = Class.forName(rsMetaData.getColumnClassName(index));
            return Column.builder()
                    .name(rsMetaData.getColumnLabel(index))
                    .type(type)
                    .index(index)
                    .build();
        } catch (Exception e) {
            throw JdbcRuntimeException.create(e.getMessage(), e);
        }
    }

    @Override
    public List<Column> getNestedColumns(ResultSetMetaData rsMetaData,
                                         Set<String> knownColumns,
                                         String fieldPrefix) throws JdbcException {
        try {
            return IntStream.rangeClosed(1, rsMetaData.getColumnCount()).
                    mapToObj(index -> buildNestedColumn(index, rsMetaData, knownColumns, fieldPrefix))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw JdbcException.create(e.getMessage(), e);
        }
    }

    private Column buildNestedColumn(int index,
                                     ResultSetMetaData rsMetaData,
                                     Set<String> knownColumns,
                                     String fieldPrefix) {
        try {
            Class<?> type = Class.forName(rsMetaData.getColumnClassName(index));
            String columnLabel = rsMetaData.getColumnLabel(index);
            String columnName;
            // Matching ignores case: label "name" with known {"NAME"} and prefix "child" gives
            // "childName".
            if (knownColumns.stream().anyMatch(columnLabel::equalsIgnoreCase)) {
                String capitalizedColumnName = columnLabel.substring(0, 1).toUpperCase() + columnLabel.substring(1);
                columnName = String.format("%s%s", fieldPrefix, capitalizedColumnName);
            } else {
                // Labels not in the known set keep their exact spelling and get no prefix.
                columnName = columnLabel;
            }
            return Column.builder()
                    .name(columnName)
                    .type(type)
                    .index(index)
                    .build();
        } catch (Exception e) {
            throw JdbcRuntimeException.create(e.getMessage(), e);
        }
    }
}
