package com.ixsadex.connector.plugins.sitecore.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface SiteCoreDatabaseConfig extends Model {

  /**
   * Not marked required, so the whole block may be left unset.
   */
  @Property
  Properties databaseProperties();

  @ObjectSchema(
      title = "Database properties",
      description = "A set of options for configuring the connection to the database used for incremental crawls.")
  interface Properties extends Model {
    
    @Property(
        title = "SiteCore database JDBC host",
        description = "The SiteCore SQL Server host. Example: 192.168.1.59 Note: This is only needed for faster incremental updates. If not specified, updates will be done with a recrawl strategy.",
        order = 4)
    String sitecoreDatabaseHost();

    /**
     * A primitive int with a default, so it always has a value even when no host is given; it
     * fills the pattern's %d slot.
     */
    @Property(
        title = "SiteCore database JDBC port",
        description = "The SiteCore SQL Server port. Typically this is the sql server default of 1433.",
        required = true,
        order = 5)
    @NumberSchema(defaultValue = 1433)
    int sitecoreDatabasePort();

    @Property(
        title = "SiteCore master database name",
        description = "The SiteCore master database's name. Example: sc902_Master",
        order = 6)
    String sitecoreDatabaseName();

    @Property(
        title = "SiteCore database username",
        description = "The SiteCore database username. Only SELECT access is required for this user on the sc*_Master database for these tables: [Items, ArchivedItems, PublishQueue].",
        order = 7)
    String sitecoreDatabaseUsername();

    @Property(
        title = "SiteCore database password",
        description = "The SiteCore database user password.",
        order = 8,
        hints = {"secret"})
    @StringSchema(encrypted = true)
    String sitecoreDatabasePassword();

    /**
     * Required and advanced, with a default of 10000 rows per query page.
     */
    @Property(
        title = "SiteCore database query max page size",
        description = "The maximum number of query results that can be returned from SiteCore database at once.",
        required = true,
        order = 9,
        hints = {"advanced"})
    @NumberSchema(defaultValue = 10000)
    int sitecoreDatabaseMaxQuerySize();

    /**
     * Hidden: the JDBC URL, host, port and database name filled in with String.format; another
     * database (a local stand-in) only for trying the connector.
     */
    @Property(
        title = "SiteCore database JDBC URL",
        order = 10,
        hints = {"hidden"})
    @StringSchema(defaultValue = "jdbc:sqlserver://%s:%d;databaseName=%s")
    String sitecoreDatabaseUrl();
  }
}
