/*
 * Handles each fetch request for the web crawl by checking, in a fixed order, whether the input is
 * the crawl seed, a sitemap entry that has vanished, a recrawl to skip, the sitemap pseudo-item,
 * or a real page to download. Real pages are delayed and downloaded through the client. Their
 * outgoing links are rewritten and emitted as new candidates, and the content processor then turns
 * the page into a result whose type selects what the emitter reports. The instance keeps one
 * mutable flag, isRecrawl, which the seed request clears so that later requests are no longer
 * checked against the recrawl rules.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.ixsadex.connector.plugins.web.CrawlDaemon;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClientResponse;
import com.ixsadex.connector.plugins.web.fetcher.recrawl.RecrawlRules;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLinks;
import com.ixsadex.connector.plugins.web.fetcher.web.DataToEmit;
import com.ixsadex.connector.plugins.web.fetcher.web.DeleteDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.ErrorDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.NewDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.SkipDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetcher implementation for the Web connector. A simple fetcher that does HTTP fetches and
 * emits the results.
 */
public class WebFetcher implements ContentFetcher
{
  private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

  /**
   * Synthetic item id queued along with the start links; fetching it emits the sitemap links
   * instead of downloading a page.
   */
  public static final String CRAWL_SITEMAP = "_crawl_sitemap";
  /**
   * Metadata key whose value marks an item as taken from a sitemap; it is read as a Boolean, and a
   * missing key counts as false.
   */
  public static final String IS_SITEMAP_URL = "_is_sitemap_url";

  private final WebConfig config;
  private final WebClient client;
  private final Emitter emitter;
  private final CandidateEmitter candidateEmitter;
  private final WebContentProcessor processor;
  private final CrawlDaemon crawlDaemon;
  private final WebConfig.Properties props;

  private final RecrawlRules recrawlRules;
  private final FetchDelay delay;
  private final SitemapLinks sitemapLinks;
  private final LinkRewriter linkRewriter;
  /**
   * A null config value is read as false; when true, sitemap links are selected incrementally and
   * sitemap URLs that drop out of the sitemap are deleted.
   */
  private final Boolean sitemapIncrementalCrawl;
  /**
   * Starts true and is cleared by the seed request; nothing here sets it back, so once a seed has
   * been seen on this instance the recrawl skip rules stop applying.
   */
  private boolean isRecrawl = true;

  @Inject
  public WebFetcher(WebConfig config, WebClient client, Emitter emitter,
                    CandidateEmitter candidateEmitter, WebContentProcessor processor,
                    CrawlDaemon crawlDaemon, RecrawlRules recrawlRules, FetchDelay delay,
                    SitemapLinks sitemapLinks, LinkRewriter linkRewriter) {
    this.config             = config;
    this.client             = client;
    this.emitter            = emitter;
    this.candidateEmitter   = candidateEmitter;
    this.processor          = processor;
    this.crawlDaemon        = crawlDaemon;
    this.props              = config.properties();
    this.recrawlRules       = recrawlRules;
    this.delay              = delay;
    this.sitemapLinks       = sitemapLinks;
    this.linkRewriter       = linkRewriter;
    this.sitemapIncrementalCrawl = Optional.ofNullable(config.properties().recrawlRulesConfig().sitemapIncrementalCrawling()).orElse(false);
  }

  @Override
  public StartResult start(StartContext context)
  {
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext)
  {
    FetchInput input = fetchContext.getFetchInput();
    String id = input.getId();
    LOG.info("Processing id: {} with metadata: {} and fields: {}", id, input.getMetadata(), input.getFields());

    try {
      // An input without an id is the crawl seed: it emits the start links, the sitemap
      // pseudo-item and the bulk links, and nothing is fetched for it.
      if (isInitialCrawl(input)) {
        isRecrawl = false;
        emitStartLinkCandidates(fetchContext);
        return fetchContext.newResult();
      } else if (sitemapUrlRemoved(input) && sitemapIncrementalCrawl) {
        emitter.emitDelete(fetchContext);
        return fetchContext.newResult();
      }

      if (isRecrawl && recrawlRules.shouldSkip(input)) {
        emitter.emitSkip(fetchContext);
        return fetchContext.newResult();
      }

      if (CRAWL_SITEMAP.equals(id)) {
        emitSitemapLinkCandidates(fetchContext, input);
        return fetchContext.newResult();
      }

      // Once the item cap is reached the page is neither fetched nor reported, and the returned
      // result carries no emission for this id.
      if (emitter.isLimitReached()) {
        LOG.info("Max items is reached. Skipping processing id: {}", id);
        return fetchContext.newResult();
      }

      // Delay if needed
      delay.delayFetch(id);

      WebClientResponse resp = client.fetch(input);

      // The cap is checked again after the download; once it is hit, outgoing links are no longer
      // queued, but this page is still processed and emitted below.
      if (!emitter.isLimitReached()) {
        Set<String> links = processor.getLinks(resp);
        links.stream().map(linkRewriter::rewriteLink)
                .forEach(l -> candidateEmitter.emitCandidate(fetchContext, l));
      }

      // A result type other than the four handled here leads to no emission for this id.
      DataToEmit dataToEmit = processor.process(resp, input);
      if (dataToEmit instanceof NewDocument) {
        NewDocument newDoc = (NewDocument) dataToEmit;
        emitter.emitContent(fetchContext, id, newDoc.getContent(), newDoc.getFields(), newDoc.getMetadata());
      } else if (dataToEmit instanceof DeleteDocument) {
        emitter.emitDelete(fetchContext);
      } else if (dataToEmit instanceof ErrorDocument) {
        ErrorDocument error = (ErrorDocument) dataToEmit;
        emitter.emitErrorOrDelete(fetchContext, input, error.getMessage());
      } else if (dataToEmit instanceof SkipDocument) {
        emitter.emitSkip(fetchContext);
      }
    } catch (Exception e) {
      // Any failure in fetching, link handling or processing is reported through emitErrorOrDelete
      // with the exception message, and a result is still returned below.
      emitter.emitErrorOrDelete(fetchContext, input, e.getMessage());
      LOG.error("Could not process id: " + id, e);
    }

    return fetchContext.newResult();
  }

  private boolean sitemapUrlRemoved(FetchInput input) {
    // The metadata value must be a Boolean, and it defaults to false when absent.
    boolean isSitemapUrl = (boolean) input.getMetadata().getOrDefault(IS_SITEMAP_URL, false);
    String url = input.getId();
    return isSitemapUrl && !sitemapLinks.hasLink(url);
  }

  private void emitSitemapLinkCandidates(FetchContext fetchContext, FetchInput input) {
    final Set<String> links;
    if (sitemapIncrementalCrawl) {
      // getLinks is given the item's lastEmitted metadata, which must be stored as a Long and
      // defaults to 0L; without incremental mode every known sitemap link is emitted.
      links = sitemapLinks.getLinks((long) input.getMetadata().getOrDefault("lastEmitted", 0L));
    } else {
      links = sitemapLinks.getAllLinks().keySet();
    }
    links.forEach(l -> candidateEmitter.emitSitemapCandidate(fetchContext, l));
    // The pseudo-item itself is reported as skipped, so it yields no document.
    emitter.emitSkip(fetchContext);
  }

  private boolean isInitialCrawl(FetchInput input) {
    return !input.hasId();
  }

  private void emitStartLinkCandidates(FetchContext fetchContext) {
    props.startLinks().forEach(s -> candidateEmitter.emitCandidate(fetchContext, s));
    candidateEmitter.emitCandidate(fetchContext, CRAWL_SITEMAP);
    bulkStartLinkList(config).forEach(s -> candidateEmitter.emitCandidate(fetchContext, s));
  }

  /**
   * Splits the bulk setting on newlines, trims each line and drops blank ones, so "a\n  \n b \r"
   * gives [a, b] because trim also strips the carriage return; a null setting gives an empty list.
   */
  public static List<String> bulkStartLinkList(WebConfig config) {
    if (config.properties().bulkStartLinks() == null) {
      return List.of();
    }

    return Arrays.stream(config.properties().bulkStartLinks().split("\n"))
        .map(String::trim)
        .filter(s -> !s.isBlank())
        .collect(Collectors.toList());
  }

  @Override
  public StopResult stop(StopContext context)
  {
    // The crawl daemon is stopped before the client is closed; if closing fails, the IOException
    // is rethrown as WebConnectorException and the default stop is never reached.
    crawlDaemon.shutDown();
    try {
      client.close();
    } catch (IOException e) {
      throw new WebConnectorException("Error when stopping the fetcher", e);
    }

    return ContentFetcher.super.stop(context);
  }
}
