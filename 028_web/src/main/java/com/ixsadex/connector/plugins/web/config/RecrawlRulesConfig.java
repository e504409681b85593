/*
 * Declares the recrawl and removal settings, as a schema-annotated interface extending Model, that
 * are reached through WebConfig.Properties.recrawlRulesConfig(). Each getter pairs a Property
 * annotation with a type schema that may set a default. The Property annotation gives a title, a
 * description, an order from 1 to 13 and UI hints. Of these settings, only deleteErrorsAfter is
 * read in the code shown here. Emitter.emitErrorOrDelete reads it and keeps a shrinking failure
 * count in each document's metadata.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface RecrawlRulesConfig extends Model {

  /**
   * This is the only member hinted hidden, while every other member is hinted advanced, and it
   * defaults to true.
   */
  @Property(title = "Delete dead URIs", 
      description = "Set to true to remove documents from the index when they can no longer be accessed as unique documents.",
      order = 1, hints="hidden")
  @BooleanSchema(defaultValue = true)
  Boolean delete();

  /**
   * Emitter.emitErrorOrDelete reads this value: any negative value, including the default of -1,
   * turns every failure into an error emit and keeps no count. Otherwise a value of N deletes the
   * document on failure number N+1. With 2, the stored allowance goes 1, 0, then -1, and only the
   * third failure deletes; with 0, the first failure deletes.
   */
  @Property(title = "Fetch failure allowance", 
      description = "Number of times a website can error out, for example with a 500 error or a connection timeout, before a document is removed from the index. "
          + "The default of -1 means such documents are never removed. Note that pages that return a 404 status code can be configured to be removed immediately regardless of this setting.", 
      order = 2, hints="advanced")
  @NumberSchema(defaultValue = -1)
  Integer deleteErrorsAfter(); 

  @Property(title = "Recrawl all items", description = "Set to true to always recrawl all items found in the crawldb.", order = 3, hints="advanced")
  @BooleanSchema(defaultValue = true)
  Boolean refreshAll();

  /**
   * This member and four other Boolean members (refreshErrors, forceRefresh,
   * forceRefreshClearSignatures, sitemapIncrementalCrawling) declare no default value.
   */
  @Property(title = "Recrawl start links", description = "Set to true to recrawl items specified in the list of start links.",
      order = 4, hints="advanced")
  @BooleanSchema()
  Boolean refreshStartLinks();

  @Property(title = "Recrawl errors", description = "Set to true to recrawl items that failed during the last crawl.", order = 5, hints="advanced")
  @BooleanSchema()
  Boolean refreshErrors();

  /**
   * The value is a count of seconds, and the default is -1.
   */
  @Property(title = "Recrawl age", description = "Number of seconds to recrawl items whose last fetched date is longer ago than this value.", 
      order = 6, hints="advanced")
  @NumberSchema(defaultValue = -1)
  Integer refreshOlderThan();

  @Property(title = "Recrawl ID prefixes", description = "A prefix to recrawl all items whose IDs begin with this value.", 
      order = 7, hints="advanced")
  @ArraySchema
  @StringSchema
  List<String> refreshIDPrefixes();

  @Property(title = "Recrawl ID regexes", description = "A regular expression to recrawl all items whose IDs match this pattern.", 
      order = 8, hints="advanced")
  @ArraySchema
  @StringSchema
  List<String> refreshIDRegexes();

  /**
   * Holds JavaScript source as a plain string; the hints mark it as code, and the described
   * function takes six arguments, from id to error.
   */
  @Property(title = "Recrawl script", 
      description =  "A JavaScript function ('shouldRefresh()') to customize the items re-crawled."
          + " Example: function shouldRefresh(id, lastModified, lastFetched, lastEmitted, signature, error) {return true;} ", 
      order = 9, hints={"advanced", "code", "javascript"})
  @StringSchema
  String refreshScript();

  @Property(title = "Force recrawl", 
      description = "Set to true to recrawl all items even if they have not changed since the last crawl.", order = 10, hints="advanced")
  @BooleanSchema
  Boolean forceRefresh();

  @Property(title = "Clear signatures", 
      description = "If true, signatures will be cleared if force recrawl is enabled.", order = 11, hints="advanced")
  @BooleanSchema()
  Boolean forceRefreshClearSignatures();
 
  @Property(title = "Remove 404/410 pages", description = "Select this option to delete indexed pages that return a 404 or 410 error.",
      order = 12, hints="advanced")
  @BooleanSchema(defaultValue = true)
  Boolean delete404();  
  
  @Property(title = "Process Sitemap URLs", 
      description = "When enabled, only URLs found in the sitemap will be processed and crawled.", 
      order = 13, hints="advanced")
  @BooleanSchema()
  Boolean sitemapIncrementalCrawling();
}
