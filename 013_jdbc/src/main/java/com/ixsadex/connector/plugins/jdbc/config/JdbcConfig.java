/*
 * Declares the configuration schema for the JDBC connector. The annotations give each property its
 * title, description, display order, default value and whether it is required. The nested
 * Properties interface holds the connection, query and tuning settings. Its nested queries, batch
 * size, connection count and timeout are read by the nested query resolver through its config
 * wrapper.
 */
package com.ixsadex.connector.plugins.jdbc.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(title = "JDBC (v2)", description = "Connector to index content in a database.", category = "Database")
public interface JdbcConfig extends ConnectorConfig<JdbcConfig.Properties> {

  @Override
  @Property(title = "JDBC properties", required = true)
  Properties properties();

  /**
   * Required, with no title or description in the schema.
   */
  @Property(required = true)
  String parserId();

  interface Properties extends MaximumItemLimitConfig, ConnectorPluginProperties {

    /**
     * Required, like driver, query and primary key.
     */
    @Property(title = "JDBC URL", description = "A URL to the database, e.g., 'jdbc:mysql://localhost/test'",
        required = true, order = 1)
    @StringSchema
    String url();

    @Property(title = "JDBC driver", required = true,
        description = "The class name of the JDBC driver to use to connect to the database.", order = 2)
    @StringSchema
    String driver();

    @Property(title = "SQL statement", description =
        "A SQL SELECT statement to choose the records to be retrieved. "
            + "For paginated queries, use the special variables ${limit} and ${offset}. "
            + "The specific syntax will be driver dependent. Examples: "
            + "Mysql - SELECT * FROM test_table LIMIT ${limit} OFFSET ${offset}, "
            + "Microsoft SQLServer - SELECT * FROM test_table ORDER BY primary_key "
            + "OFFSET ${offset} FETCH NEXT ${limit} ROWS ONLY",
        required = true, order = 3)
    @StringSchema
    String query();

    /**
     * Optional, unlike the main SQL statement.
     */
    @Property(title = "Delta SQL Query", order = 4, description = "An optional second query that will be used on re-crawls."
        + " It is intended to be used to save performance by returning only new/modified items."
        + " When used with Stray Content Deletion, any item not returned by this query will be deleted "
        + "from the content collection after each re-crawl.")
    @StringSchema
    String deltaQuery();

    /**
     * The resolver runs each entry for one key value and names its fields by position,
     * nestedField1 for the first. A key made only of digits is written into the SQL text in place
     * of ${id}; any other key is bound as a parameter, quoted ${id} included.
     */
    @Property(title = "Nested SQL Queries",
        description =
            "A nested query to join data from multiple tables. The nested query will be used with the SQL Statement and must include the primary key with the ${id} template. For example, 'SELECT column FROM table_fk WHERE pk_id=${id}'.",
        order = 5)
    @ArraySchema
    @StringSchema
    List<String> nestedQueries();

    /**
     * Defaults to true, so stray items are deleted unless the setting is turned off.
     */
    @Property(title = "Enable Stray Content Deletion",
        description = "When this feature is enabled, items not returned by the SQL query used for the crawl"
            + " will be deleted from the content collection after each crawl. "
            + "If it is disabled, no checks are performed for data freshness.", order = 6)
    @BooleanSchema(defaultValue = true)
    Boolean strayContentDeletionEnabled();

    /**
     * The default is the column name id.
     */
    @Property(title = "Primary key",
        description = "The column name of the primary key for the table.",
        required = true,
        order = 7)
    @StringSchema(defaultValue = "id")
    String primaryKey();

    @Property(title = "username", description = "The username of a database account used for authentication and data access.",
        order = 8)
    @StringSchema
    String username();

    /**
     * Marked encrypted in the schema, unlike username.
     */
    @Property(title = "password", description = "The password of the account used for authentication and data access.",
        order = 9)
    @StringSchema(encrypted = true)
    String password();

    /**
     * Also passed as the JDBC fetch size for each nested query, so with the default the driver is
     * asked for 1000 rows per round trip.
     */
    @Property(title = "Batch size",
        description = "Size of the batch during the statement execution",
        order = 10)
    @NumberSchema(defaultValue = 1000)
    Integer batchSize();

    /**
     * The nested query resolver sizes its thread pool at this value plus one, so the default of 20
     * lets 21 nested queries run at once.
     */
    @Property(title = "Maximum of open connections",
        description = "Maximum of connections in parallel to be used during statements execution",
        order = 11)
    @NumberSchema(defaultValue = 20)
    Integer maxConnections();

    /**
     * Read as minutes by the resolver and applied to each nested query's wait in turn, so with the
     * default each wait lasts at most one minute.
     */
    @Property(title = "Nested query timeout",
        description = "Timeout in minutes while executing a nested query statement",
        order = 11)
    @NumberSchema(defaultValue = 1)
    Integer nestedQueryTimeOut();
  }
}
