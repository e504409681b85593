/*
 * Defines the root configuration schema of the web connector: WebConfig narrows ConnectorConfig to
 * its nested Properties type. Properties groups the start links, three strings and ten
 * sub-configuration interfaces. Fetcher classes take WebConfig through Guice-injected constructors
 * and walk properties() to the section they need. Examples are limitDocumentsConfig for depth and
 * item limits, crawlPerformanceConfig for fetch delays and timeouts, and recrawlRulesConfig for
 * the failure allowance.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(
    title = "Web (v2)",
    description = "Connector for websites and web-based content resources.",
    category = "Web"
)
public interface WebConfig extends ConnectorConfig<WebConfig.Properties> {

  /**
   * Marked required, so the schema demands a Properties object; callers here chain properties()
   * into sub-configs without null checks.
   */
  @Override
  @Property(title = "Properties", required = true)
  Properties properties();

  interface Properties extends ConnectorPluginProperties {

    @Property(
        title = "Start Links", 
        description = "The URL(s) that the crawler will start crawling from, for example: https://en.wikipedia.org/wiki/Main_Page",
        order = 1)
    @ArraySchema
    @StringSchema
    List<String> startLinks();

    /**
     * A single multi-line string rather than a list, hinted lengthy, and kept separate from
     * startLinks.
     */
    @Property(
        title = "Bulk start links",
        description = "If a large number of start links must be defined, you can provide them here. One link per line.",
        order = 2, hints="lengthy")
    @StringSchema
    String bulkStartLinks();

    /**
     * CandidateEmitter reads depth() from this section for the link depth limit, and Emitter reads
     * maxItems() for the content limit; in both, a negative value turns the limit off.
     */
    @Property(
        title = "Limit Documents Properties",
        description = "",
        order = 5)
    LimitDocumentsConfig limitDocumentsConfig();

    @Property(
        title = "Crawl Authentication Properties",
        description = "",
        order = 6)
    CrawlAuthenticationConfig crawlAuthenticationConfig();

    @Property(
        title = "Crawl History Properties",
        description = "",
        order = 7, hints = "advanced")
    CrawlHistoryConfig crawlHistoryConfig();

    @Property(
        title = "Crawl Id Properties",
        description = "",
        order = 8, hints = "advanced")
    CrawlIdConfig crawlIdConfig();

    /**
     * FetchDelay reads fetchDelayMS and fetchDelayMSPerHost from here, and JsEvaluator uses
     * timeoutMS as the browser page-load timeout in milliseconds.
     */
    @Property(
        title = "Crawl Performance Properties",
        description = "",
        order = 9)
    CrawlPerformanceConfig crawlPerformanceConfig();

    @Property(
        title = "Dedupe Properties",
        description = "",
        order = 10, hints = "advanced")
    DedupeConfig dedupeConfig();

    @Property(
        title = "Document Parsing Properties",
        description = "",
        order = 11)
    DocumentParsingConfig documentParsingConfig();

    /**
     * JsEvaluator turns these settings into Chrome options and splits chromeExtraCommandLineArgs
     * on whitespace into separate arguments.
     */
    @Property(
        title = "Javascript Evaluation Properties",
        description = "",
        order = 12)
    JavascriptEvaluationConfig javascriptEvaluationConfig();

    @Property(
        title = "Link Discovery",
        description = "",
        order = 13)
    LinkDiscoveryConfig linkDiscoveryConfig();

    /**
     * Emitter reads deleteErrorsAfter from this section to decide when a failing document is
     * deleted.
     */
    @Property(
        title = "Recrawl Rules",
        description = "",
        order = 14, hints = "advanced")
    RecrawlRulesConfig recrawlRulesConfig();
    
    @Property(title = "Cookie spec", 
        description = "",
        order = 15)
    @StringSchema(defaultValue = "browser-compatibility")
    String cookieSpec();

    @Property(title = "URI rewrite script", 
        description = "A Javascript function 'rewriteLink(link) { }' to modify links to documents before they are fetched.",
        order = 16, hints={"advanced", "code", "javascript"})
    @StringSchema()
    String rewriteLinkScript();
  }
}
