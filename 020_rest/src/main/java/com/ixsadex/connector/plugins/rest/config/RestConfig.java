/*
 * Defines the root configuration schema for the REST connector: RestConfig binds its nested
 * Properties type to ConnectorConfig, and properties() is its single required entry. Properties
 * joins the plugin-level properties with the HTTP client settings and adds the service URL,
 * authentication, an endpoint list, hierarchical request configurations and document limits. Only
 * serviceURL, serviceEndpoints and properties are marked required; the other sections are
 * optional.
 */
package com.ixsadex.connector.plugins.rest.config;

import com.ixsadex.connector.plugins.rest.config.auth.RestAuthenticationConfig;
import com.ixsadex.connector.plugins.rest.config.http.RestHttpClientConfig;
import com.ixsadex.connector.plugins.rest.config.limit.LimitProperties;
import com.ixsadex.connector.plugins.rest.config.request.HierarchyRequestProperties;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

/**
 * REST Connector Config extending the ConnectorConfig.
 */
@RootSchema(
    title = "Rest (v2)",
    description = "Connector to index data from Rest APIs",
    category = "Repository"
)
public interface RestConfig extends ConnectorConfig<RestConfig.Properties> {

  /**
   * Redeclared here so the inherited accessor carries a title and the required flag.
   */
  @Property(
      title = "Rest Connector properties",
      required = true
  )
  @Override
  Properties properties();

  /**
   * The Properties type for this Config type.
   */
  public interface Properties extends ConnectorPluginProperties, RestHttpClientConfig {

    @Property(
        title = "Service URL",
        description = "URL to the service from where extract data",
        required = true,
        order = 1
    )
    @StringSchema
    String serviceURL();

    @Property(
        title = "Authentication",
        description = "Authentication to the Rest API Service.",
        order = 3
    )
    RestAuthenticationConfig authenticationMode();

    /**
     * Each endpoint pairs one required root request with optional child requests run per root
     * object.
     */
    @Property(
        title = "Service Endpoints",
        description = "List of Request Configurations for service endpoints.",
        required = true,
        order = 4)
    @ArraySchema
    List<EndpointProperties> serviceEndpoints();

    @Property(
        title = "List of Requests Configuration",
        description = "Request configurations: root requests and the requests linked to them.",
        order = 6)
    @ArraySchema
    List<HierarchyRequestProperties> requestConfigurations();

    @Property(
        title = "Limit Documents",
        description = "Exclude documents by regular expression or by file size.",
        order = 7)
    LimitProperties limitDocuments();

    /**
     * Redeclared from RestHttpClientConfig to give it a title and order 5, placing it between the
     * endpoints at 4 and the request configurations at 6.
     */
    @Property(
        title = "Http Client Settings",
        order = 5)
    @Override
    RestHttpClientConfig.Properties httpClientProperties();

  }
}
