/*
 * Declares the settings for crawl speed and resilience as schema-annotated accessors on a Model,
 * each with a title, description, display order 1 to 12, optional UI hints and, for most, a
 * default. Several settings only make sense in pairs: fetchDelayMS with fetchDelayMSPerHost, and
 * timeoutMS with infiniteTimeout, which by its description makes timeoutMS ignored when true.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface CrawlPerformanceConfig extends Model {

  /**
   * Unlike most settings here, this one declares no default, and it only matters together with
   * fetchDelayMS, whose default of 0 means no wait between requests.
   */
  @SchemaAnnotations.Property(order = 1, title = "Fetch delay per host", description = "If true, the 'Fetch delay (ms)' property will be applied for each host.", hints = {"advanced"})
  @SchemaAnnotations.BooleanSchema
  public Boolean fetchDelayMSPerHost();

  /**
   * Marked hidden, so it stays out of normal display, but its default of 5 still applies.
   */
  @SchemaAnnotations.Property(order = 2, title = "Fetch threads", description = "The number of threads to use during fetching. The default is 5.", hints = {"hidden"})
  @SchemaAnnotations.NumberSchema(defaultValue = 5)
  public Integer fetchThreads();

  @SchemaAnnotations.Property(order = 3, title = "Emit threads", description = "The number of threads used to send documents from the connector to the index pipeline. The default is 5.")
  @SchemaAnnotations.NumberSchema(defaultValue = 5)
  public Integer emitThreads();

  /**
   * The accessor is called chunkSize but the title is Fetch batch size, and the default of 1 means
   * each fetch round handles a single item.
   */
  @SchemaAnnotations.Property(order = 4, title = "Fetch batch size", description = "The number of items to batch for each round of fetching. A higher value can make crawling faster, but memory usage is also increased. The default is 1.", hints = {"advanced"})
  @SchemaAnnotations.NumberSchema(defaultValue = 1)
  public Integer chunkSize();

  @SchemaAnnotations.Property(order = 5, title = "Fetch delay", description = "Number of milliseconds to wait between fetch requests. The default is 0. This property can be used to throttle a crawl if necessary.", hints = {"advanced"})
  @SchemaAnnotations.NumberSchema(defaultValue = 0)
  public Integer fetchDelayMS();

  @SchemaAnnotations.Property(order = 6, title = "Retry emits", description = "Set to true for emit batch failures to be retried on a document-by-document basis.", hints = {"hidden"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean retryEmit();

  @SchemaAnnotations.Property(order = 7, title = "Fail crawl if start links are invalid",
      description = "If true, when Fusion cannot connect to any of the provided start links, the crawl is stopped and an exception logged.", hints = {"hidden"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean failFastOnStartLinkFailure();

  /**
   * This counts retries, not attempts, so with the value 2 a failing request is sent at most three
   * times, and with the default 0 it is sent once.
   */
  @SchemaAnnotations.Property(order = 8,
      title = "Request Retry Count", description = "If an http request fails, retry up to this many times before giving up. " +
      "If set to 0, requests will not be retried. This is useful in situations where your crawls are failing with errors like \"The target server failed to respond\".")
  @SchemaAnnotations.NumberSchema(defaultValue = 0)
  public Integer requestRetryCount();

  @SchemaAnnotations.Property(order = 9, title = "Obey robots.txt Crawl-Delay", description = "If true, Crawl-Delay rules in robots.txt will be obeyed. Disabling this option will speed up crawling, but is considered negative behavior for sites you do not control.", hints = {"advanced"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean obeyRobotsDelay();

  @SchemaAnnotations.Property(order = 10, title="Max Parser Retries", description="The maximum number of times the configured parser will try getting content before giving up", hints={"hidden"})
  @SchemaAnnotations.NumberSchema(defaultValue = 0)
  public Integer parserRetryCount();

  /**
   * Only read when infiniteTimeout is false, and the default of 10000 ms gives a server ten
   * seconds to respond.
   */
  @SchemaAnnotations.Property(order = 11, title = "Connection timeout (ms)", description = "Time in milliseconds to wait for server response. This setting is only used when 'Use infinite timeout' is disabled.", hints = {"advanced"})
  @SchemaAnnotations.NumberSchema(defaultValue = 10000)
  public Integer timeoutMS();

  /**
   * The default false keeps the finite timeoutMS in force, and setting it to true makes timeoutMS
   * ignored.
   */
  @SchemaAnnotations.Property(order = 12, title = "Enable Infinite timeout", description = "When unchecked infinite timeout is disabled. if the property is checked the timeoutMS value is ignored", hints = {"advanced"})
  @SchemaAnnotations.BooleanSchema(defaultValue = false)
  public Boolean infiniteTimeout();
}
