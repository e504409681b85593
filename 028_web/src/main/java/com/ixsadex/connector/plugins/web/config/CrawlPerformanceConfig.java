/*
 * Schema for crawl throughput and resilience: thread counts, batch size, throttling delay,
 * timeouts, retry counts and whether robots.txt Crawl-Delay is obeyed. Each numeric field declares
 * its default in its NumberSchema annotation.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface CrawlPerformanceConfig extends Model {

  /**
   * Works with fetchDelayMS: true applies that delay separately to each host, for example 500 ms
   * per host.
   */
  @SchemaAnnotations.Property(
      title = "Fetch delay per host",
      description = "If true, the 'Fetch delay (ms)' property will be applied for each host.",
      order = 1,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean fetchDelayMSPerHost();


  /**
   * Fetch threads and emit threads are sized separately; both default to 5.
   */
  @SchemaAnnotations.Property(
      title = "Fetch threads",
      description = "The number of threads to use during fetching. The default is 5.",
      order = 2
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 5d)
  Integer fetchThreads();

  @SchemaAnnotations.Property(
      title = "Emit threads",
      description = "The number of threads used to send documents from the connector to the " +
          "index pipeline. The default is 5.",
      order = 3
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 5d)
  Integer emitThreads();

  /**
   * Larger batches trade memory for speed; the default of 1 fetches one item per round.
   */
  @SchemaAnnotations.Property(
      title = "Fetch batch size",
      description = "The number of items to batch for each round of fetching. A higher value can make crawling " +
          "faster, but memory usage is also increased. The default is 1.",
      order = 4,
      hints = "advanced"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 1d)
  Integer chunkSize();

  /**
   * The default of 0 means no wait between requests. For example, 1000 spaces requests about a
   * second apart, and does so per host if fetchDelayMSPerHost is true.
   */
  @SchemaAnnotations.Property(
      title = "Fetch delay",
      description = "Number of milliseconds to wait between fetch requests. The default is 0. " +
          "This property can be used to throttle a crawl if necessary.",
      order = 5,
      hints = "advanced")
  @SchemaAnnotations.NumberSchema(defaultValue = 0d)
  Integer fetchDelayMS();


  /**
   * Hidden, default true: a failed emit batch is retried one document at a time.
   */
  @SchemaAnnotations.Property(
      title = "Retry emits",
      description = "Set to true for emit batch failures to be retried on a document-by-document basis.",
      order = 6,
      hints = "hidden")
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean retryEmit();


  /**
   * Hidden, default true: the crawl stops with a logged exception only when none of the start
   * links can be reached.
   */
  @SchemaAnnotations.Property(
      title = "Fail crawl if start links are invalid",
      description = "If true, when Fusion cannot connect to any of the provided start links, the crawl is stopped " +
          "and an exception logged.",
      order = 7,
      hints = "hidden")
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean failFastOnStartLinkFailure();


  /**
   * The default of 10000 ms is ten seconds of waiting for a server response.
   */
  @SchemaAnnotations.Property(
      title = "Connection timeout (ms)",
      description = "Time in milliseconds to wait for server response.",
      order = 8,
      hints = "advanced")
  @SchemaAnnotations.NumberSchema(defaultValue = 10000d)
  Integer timeoutMS();


  /**
   * The default of 0 disables retries; for example, 2 allows up to two retries after the first
   * failed request.
   */
  @SchemaAnnotations.Property(
      title = "Request Retry Count",
      description = "If an http request fails, retry up to this many times before giving up. " +
          "If set to 0, requests will not be retried. This is useful in situations where " +
          "your crawls are failing with errors like \"The target server failed to respond\".",
      order = 9
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 0d)
  Integer requestRetryCount();


  /**
   * Separate from the obeyRobots rule switch in CrawlAuthenticationConfig: this one governs only
   * Crawl-Delay, and it defaults to true.
   */
  @SchemaAnnotations.Property(
      title = "Obey robots.txt Crawl-Delay",
      description = "If true, Crawl-Delay rules in robots.txt will be obeyed. Disabling " +
          "this option will speed up crawling, but is considered negative behavior for sites " +
          "you do not control.",
      order = 10,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  Boolean obeyRobotsDelay();

  @SchemaAnnotations.Property(
      title = "Max Parser Retries",
      description = "The maximum number of times the configured parser will try getting content before giving up",
      order = 11,
      hints = "hidden"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 0d)
  Integer parserRetryCount();
}
