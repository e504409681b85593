/*
 * Declares the connector's settings as annotated interfaces: the root Properties nests three
 * groups (connection and credentials, timeouts, TLS) next to the bucket, design document and view
 * names. DefaultCouchbaseClient's constructor takes the three nested groups. The fetcher and the
 * validation component read the bucket name, and the fetcher also reads the design document and
 * view.
 */
package com.ixsadex.connector.couchbase.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Configuration of the Couchbase connector: where the cluster is and how to reach it, and the bucket
 * whose documents are read, listed through one of its views.
 */
@RootSchema(
    title = "Couchbase",
    description = "The Couchbase connector indexes the JSON documents of a Couchbase bucket.",
    category = "Database"
)
public interface CouchBaseConfig extends ConnectorConfig<CouchBaseConfig.Properties> {

  /**
   * Required, since every component dereferences properties() without a null check.
   */
  @Property(
      title = "Couchbase properties",
      required = true
  )
  @Override
  Properties properties();

  interface Properties extends ConnectorPluginProperties {

    @Property(
        title = "Connection and credentials",
        required = true,
        order = 1
    )
    AuthProperties authProp();

    @Property(
        title = "Timeouts",
        required = true,
        hints = "advanced",
        order = 2
    )
    TimeoutProperties timeoutProp();

    @Property(
        title = "TLS",
        required = true,
        hints = "advanced",
        order = 3
    )
    SslProperties sslProp();

    @Property(
        title = "Bucket",
        description = "The bucket whose documents are indexed",
        required = true,
        order = 4
    )
    String bucket();

    @Property(
        title = "Design document",
        description = "The design document of the view that lists the bucket's documents",
        required = true,
        order = 5
    )
    String designDocument();

    /**
     * The fetcher emits one candidate per row id, so the example, which emits each document once,
     * yields each id once; a view emitting several rows per document yields repeated candidates.
     */
    @Property(
        title = "View",
        description = "A view whose rows are the documents to index, e.g. function (doc, meta) { emit(meta.id, null); }",
        required = true,
        order = 6
    )
    String view();
  }

  interface AuthProperties extends Model {

    /**
     * Passed unchanged to Cluster.connect, logged on connect, and shown as the offending value in
     * the validation error.
     */
    @Property(
        title = "Connection string",
        description = "e.g. couchbase://host1,host2 (couchbases:// for TLS)",
        required = true,
        order = 1
    )
    String connectionString();

    @Property(
        title = "Username",
        required = true,
        order = 2
    )
    String username();

    /**
     * Read by DefaultCouchbaseClient into ClusterOptions; only the connection string and the
     * username are logged there, never this value.
     */
    @Property(
        title = "Password",
        required = true,
        order = 3
    )
    @StringSchema(encrypted = true)
    String password();
  }

  interface TimeoutProperties extends Model {

    /**
     * Turned into a Duration and used twice: as the SDK connect timeout and as the waitUntilReady
     * limit; the default of 10000 means 10 s, and the minimum is 1 ms.
     */
    @Property(
        title = "Connect timeout (ms)",
        description = "How long to wait for the cluster and the bucket to be reachable",
        order = 1
    )
    @NumberSchema(defaultValue = 10000.0, minimum = 1.0)
    long connectTimeoutMs();

    /**
     * Bounds each single getDocument read; 2500 ms by default.
     */
    @Property(
        title = "Key-value timeout (ms)",
        description = "How long a document read may take",
        order = 2
    )
    @NumberSchema(defaultValue = 2500.0, minimum = 1.0)
    long kvTimeoutMs();

    /**
     * listDocumentIds fetches all rows in one call, so this single limit covers the whole listing;
     * 75000 ms by default.
     */
    @Property(
        title = "View timeout (ms)",
        description = "How long the view query may take",
        order = 3
    )
    @NumberSchema(defaultValue = 75000.0, minimum = 1.0)
    long viewTimeoutMs();
  }

  interface SslProperties extends Model {

    /**
     * Passed to the SDK's security config as is; false by default.
     */
    @Property(
        title = "Enable TLS",
        order = 1
    )
    @BooleanSchema(defaultValue = false)
    boolean enableTls();

    /**
     * Read through Path.of only when not blank; a null or blank value adds no certificate.
     */
    @Property(
        title = "Trusted certificate",
        description = "Path of the cluster's CA certificate (PEM); empty: the JVM's trust store",
        order = 2
    )
    String trustCertificatePath();
  }
}
