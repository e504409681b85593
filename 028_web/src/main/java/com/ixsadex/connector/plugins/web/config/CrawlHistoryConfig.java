/*
 * Schema for the crawl database: its type, its commit interval, whether discovered links are kept,
 * alias expiry, and query or anchor stripping on discovered links. The first four carry the hidden
 * hint; the last two carry the advanced hint.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface CrawlHistoryConfig extends Model {
  /**
   * Defaults to on-disk; in-memory is the other value the description names.
   */
  @SchemaAnnotations.Property(
      title = "Crawl database type",
      description = "The type of crawl database to use, in-memory or on-disk.",
      order = 1,
      hints = "hidden"
  )
  @SchemaAnnotations.StringSchema(defaultValue = "on-disk")
  String crawlDBType();

  /**
   * Bounded 1 to 9999999, with a default of 10000. At 10000, a crash can cost up to that many
   * items received since the last commit, while 1 commits after every item.
   */
  @SchemaAnnotations.Property(
      title = "Commit After This Many Items",
      description = "Commit the crawlDB to disk after this many items have been received. A smaller number " +
          "here will result in a slower crawl because of commits to disk being more frequent; conversely, a " +
          "larger number here will cause a resumed job after a crash to need to recrawl more records.",
      order = 2,
      hints = "hidden"
  )
  @SchemaAnnotations.NumberSchema(minimum = 1, maximum = 9999999, defaultValue = 10000)
  Integer commitAfterItems();

  @SchemaAnnotations.Property(
      title = "Retain links in the crawldb",
      description = "Set to true for links found during fetching to be stored in the crawldb. " +
          "This increases precision in certain recrawl scenarios, but requires more memory and " +
          "disk space.",
      order = 3,
      hints = "hidden"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean retainOutlinks();

  /**
   * Counted in crawls, not in time; the default of 1 expires an alias after one crawl.
   */
  @SchemaAnnotations.Property(
      title = "Alias expiration",
      description = "The number of crawls after which an alias will expire. The default is 1 crawl.",
      order = 4,
      hints = "hidden"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 1)
  Integer aliasExpiration();

  /**
   * Both stripping flags apply before a link enters the discovery queue. For example, with both
   * flags on, a link page?a=1#top is queued as page.
   */
  @SchemaAnnotations.Property(
      title = "Discard queries in link URLs",
      description = "If true, query parameters found in URLs will be removed before being added " +
          "to the discovery queue.",
      order = 5,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean discardLinkURLQueries();

  @SchemaAnnotations.Property(
      title = "Discard anchors in link URLs",
      description = "If true, anchors found in URLs will be removed before being added " +
          "to the discovery queue.",
      order = 6,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean discardLinkURLAnchors();
}
