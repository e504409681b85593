/*
 * Schema for how the crawler identifies itself to sites: a user-agent name with a default, plus an
 * optional contact email and web address, all carrying the advanced hint.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface CrawlIdConfig extends Model {
  @SchemaAnnotations.Property(
      title = "HTTP user-agent name",
      description = "Name the connector should use when identifying itself to a website in order to crawl it.",
      order = 1,
      hints = "advanced"
  )
  @SchemaAnnotations.StringSchema(defaultValue = "Ixsadex-Anda/2.0")
  String userAgentName();

  /**
   * Unlike userAgentName, the email and web address carry no schema default and are set only when
   * configured.
   */
  @SchemaAnnotations.Property(
      title = "HTTP user-agent email address",
      description = "Email address to use as part of connector identification.",
      order = 2,
      hints = "advanced"
  )
  @SchemaAnnotations.StringSchema
  String userAgentEmail();

  @SchemaAnnotations.Property(
      title = "HTTP user-agent web address",
      description = "Web address to use as part of connector identification.",
      order = 3,
      hints = "advanced"
  )
  @SchemaAnnotations.StringSchema
  String userAgentWebAddr();
}
