/*
 * Declares how a crawl finds and follows links. It covers keeping to the start links' domain and
 * widening or narrowing that rule, sitemap URLs as extra link sources, redirect handling, and
 * extra HTTP request headers. restrictToTree acts as the master switch; the prefix exemption,
 * sub-domain and path options each state that they only take effect while it is enabled.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

public interface LinkDiscoveryConfig extends Model {

  @Property(
      title = "Restrict crawl host prefix exemptions",
      description =
          "Modifies the behavior of 'Restrict crawl to start-link tree' to ignore the " +
              "configured list of prefixes when restricting the crawl. Commonly, 'www.' is ignored so " +
              "links with the same domain are allowed, whether of the form " +
              "'http://host.com' or 'http://www.host.com'. This option requires " +
              "'Restrict to start-link tree' to be enabled to have any effect.",
      order = 1
  )
  @ArraySchema
  @StringSchema
  List<String> restrictToTreeIgnoredHostPrefixes();

  /**
   * Defaults to true, so the start-link restriction applies unless it is switched off.
   */
  @Property(
      title = "Restrict crawl to start-link tree",
      description = "If true, only URLs that match the startLinks URL domain will be followed",
      order = 2
  )
  @BooleanSchema(defaultValue = true)
  Boolean restrictToTree();

  /**
   * Widens the tree restriction to sub-domains of a start link's host, whereas
   * restrictToTreeUseHostAndPath narrows it by path.
   */
  @Property(
      title = "Ignore sub-domains when restricting crawl",
      description = "Modifies the behavior of 'Restrict crawl to start-link tree' so that a link to any " +
          "sub-domain of the start links is allowed. For example, if the start link is " +
          "'http://host.com', this option ensures that links to " +
          "'http://news.host.com' are also followed. This option requires " +
          "'Restrict to start-link tree' to be enabled to have any effect.",
      order = 3
  )
  @BooleanSchema
  Boolean restrictToTreeAllowSubdomains();

  /**
   * The path compared is the start link's own, so a start link whose path is /US admits only URLs
   * under /US/.
   */
  @Property(
      title = "Restrict crawl to start-link path",
      description = "Modifies the behavior of 'Restrict crawl to start-link tree' to include the " +
          "'path' of the start link in the restriction logic. For example, if the start " +
          "link is 'http://host.com/US', this option will limit all followed " +
          "URLs to ones starting with the '/US/' path. This option requires " +
          "'Restrict to start-link tree' to be enabled to have any effect.",
      order = 4
  )
  @BooleanSchema
  Boolean restrictToTreeUseHostAndPath();

  /**
   * Sitemaps here only supply links; any rules they contain are not processed.
   */
  @Property(
      title = "Sitemap URLs",
      description = "URLs for sitemaps, to be used a basis for link discovery. Rules found in sitemaps " +
          "will not be processed.",
      order = 5
  )
  @ArraySchema
  @StringSchema
  List<String> sitemapURLs();

  /**
   * Covers refresh redirects declared in a page's meta tags, as distinct from redirects sent as an
   * HTTP status.
   */
  @Property(
      title = "Respect refresh redirects",
      description = "If true, the connector will follow metatags with refresh redirects such as <meta " +
          "http-equiv=\"refresh\" />.",
      order = 7
  )
  @BooleanSchema
  Boolean respectMetaEquivRedirects();

  /**
   * Lets a redirect chain return to the same URL more than once; no default is declared.
   */
  @Property(
      title = "Allow circular redirects",
      description = "If true, a request can be redirected to the same URL multiple times",
      order = 8
  )
  @BooleanSchema
  Boolean allowCircularRedirects();

  /**
   * A single string with the "lengthy" hint, expected to hold one header per line as a name, a
   * colon and a value, for example Accept-Language: en.
   */
  @Property(
      title = "Headers to add to HTTP requests",
      description = "Add these headers to http requests. This is useful for web sites that require certain " +
          "headers to let you visit them. Write each header on its own line in the format " +
          "HeaderName: HeaderValue",
      order = 9,
      hints = { "lengthy" }
  )
  @StringSchema
  String addedHeaders();

}
