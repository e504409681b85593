/*
 * Turns each fetch request of a web crawl into emitted results. An input without an id seeds the
 * crawl with the start links, the sitemap pseudo-id and the bulk links. The sitemap pseudo-id
 * emits the sitemap links as candidates. Any other id is fetched over HTTP: its links are
 * rewritten and emitted as new candidates, and the processor turns its content into a new, delete,
 * error or skip emit. Removed sitemap URLs, recrawl skips and the emitter's item limit are checked
 * before any HTTP request, and stop closes the shared client.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClientResponse;
import com.ixsadex.connector.plugins.web.fetcher.recrawl.RecrawlRules;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLink;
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
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebFetcher implements ContentFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);
  /**
   * Pseudo-id queued with the start links; fetching it emits the sitemap links instead of making
   * an HTTP request.
   */
  public static final String CRAWL_SITEMAP = "_crawl_sitemap";
  /**
   * Metadata flag read by sitemapUrlRemoved; a missing flag counts as false.
   */
  public static final String IS_SITEMAP_URL = "_is_sitemap_url";
  private final WebConfig config;
  private final WebClient client;
  private final Emitter emitter;
  private final CandidateEmitter candidateEmitter;
  private final WebContentProcessor processor;

  private final WebConfig.Properties props;
  private final RecrawlRules recrawlRules;
  private final FetchDelay delay;
  private final SitemapLinks sitemapLinks;
  private final LinkRewriter linkRewriter;
  private final Boolean sitemapIncrementalCrawl;

  @Inject
  public WebFetcher(
      WebConfig config,
      WebClient client,
      Emitter emitter,
      CandidateEmitter candidateEmitter,
      WebContentProcessor processor,
      RecrawlRules recrawlRules,
      FetchDelay delay,
      SitemapLinks sitemapLinks,
      LinkRewriter linkRewriter) {
    this.config = config;
    this.client = client;
    this.emitter = emitter;
    this.candidateEmitter = candidateEmitter;
    this.processor = processor;
    this.props = config.properties();
    this.recrawlRules = recrawlRules;
    this.delay = delay;
    this.sitemapLinks = sitemapLinks;
    this.linkRewriter = linkRewriter;
    // A null config value becomes false, so unboxing this field in fetch can never fail.
    this.sitemapIncrementalCrawl = Optional.ofNullable(config.properties().recrawlRulesConfig().sitemapIncrementalCrawling()).orElse(false);
  }

  @Override
  public StartResult start(StartContext context) {
    LOG.info("Threads total:" + ManagementFactory.getThreadMXBean().getThreadCount());
    return ContentFetcher.super.start(context);
  }

  @Override
  public FetchResult fetch(FetchContext fetchContext) {
    FetchInput input = fetchContext.getFetchInput();
    String id = input.getId();

    LOG.info("Processing id: {} with metadata: {} and fields: {}",
        id, input.getMetadata(), input.getFields());

    try {
      // The branches are tested in order, so a removed sitemap URL is deleted before the recrawl
      // rules can skip it. The item limit only stops inputs that would otherwise reach the HTTP
      // fetch.
      if (isInitialCrawl(input)) {
        emitStartLinkCandidates(fetchContext);
        return fetchContext.newResult();
      } else if (sitemapUrlRemoved(input) && sitemapIncrementalCrawl) {
        emitter.emitDelete(fetchContext);
        return fetchContext.newResult();
      } else if (isRecrawl(input) && recrawlRules.shouldSkip(input)) {
        emitter.emitSkip(fetchContext);
        return fetchContext.newResult();
      } else if (CRAWL_SITEMAP.equals(id)) {
        emitSitemapLinkCandidates(fetchContext, input);
        return fetchContext.newResult();
      } else if (emitter.isLimitReached()) {
        LOG.info("Max items is reached. Skipping processing id: {}", id);
        return fetchContext.newResult();
      }

      delay.delayFetch(id);
      WebClientResponse resp = client.fetch(input);

      // Emit URL candidates
      // If max items is reached, then don't emit more links. Still give an opportunity to process and fetch the ones
      // emitted in the last iteration
      if (!emitter.isLimitReached()) {
        Set<String> links = processor.getLinks(resp);
        links.stream()
            .map(linkRewriter::rewriteLink)
            .forEach(l -> candidateEmitter.emitCandidate(fetchContext, l));
      }

      // Runs even when link emission was cut off by the limit. A result that is none of the four
      // handled types emits nothing, but a result is still returned.
      DataToEmit dataToEmit = processor.process(resp, input);
      if (dataToEmit instanceof NewDocument) {
        NewDocument newDoc = (NewDocument) dataToEmit;
        emitter.emitContent(fetchContext, newDoc.getContent(), newDoc.getFields(), newDoc.getMetadata());
      } else if (dataToEmit instanceof DeleteDocument) {
        emitter.emitDelete(fetchContext);
      } else if (dataToEmit instanceof ErrorDocument) {
        ErrorDocument error = (ErrorDocument) dataToEmit;
        emitter.emitErrorOrDelete(fetchContext, input, error.getMessage());
      } else if (dataToEmit instanceof SkipDocument) {
        emitter.emitSkip(fetchContext);
      }
      return fetchContext.newResult();
    } catch (Exception e) {
      // Covers the delay, the HTTP fetch, link extraction and every emit, so a failing item is
      // reported through the emitter instead of failing the whole fetch call.
      emitter.emitErrorOrDelete(fetchContext, input, e.getMessage());
      // Do not wrap this exception.
      LOG.error("Could not process id: " + id, e);
      return fetchContext.newResult();
    }
  }

  private boolean sitemapUrlRemoved(FetchInput input) {
    // A stored value that is not a Boolean fails this cast, and fetch's catch then reports it as
    // an error.
    boolean isSitemapUrl = (Boolean) input.getMetadata().getOrDefault(IS_SITEMAP_URL, false);
    String url = input.getId();
    return isSitemapUrl && !sitemapLinks.hasLink(url);
  }

  private void emitSitemapLinkCandidates(FetchContext fetchContext, FetchInput input) {
    Collection<SitemapLink> links;
    if (sitemapIncrementalCrawl) {
      // Incremental mode passes the lastEmitted value from the input's metadata to getLinks, or 0
      // when it is absent. Otherwise every known sitemap link is emitted again.
      links = sitemapLinks.getLinks((Long) input.getMetadata().getOrDefault("lastEmitted", 0L));
    } else {
      links = sitemapLinks.getAllLinks().values();
    }

    links.forEach(l -> candidateEmitter.emitSitemapCandidate(fetchContext, l.getUrl(), l.getParent()));
    // The pseudo-item has no page content of its own, so it is answered with a skip.
    emitter.emitSkip(fetchContext);
  }

  /**
   * Recrawl skip rules apply to the items of an earlier crawl (they come back with the lastEmitted
   * of their last emit), not to the links found in this one.
   */
  private boolean isRecrawl(FetchInput input) {
    // The presence of the key alone decides this case; its value is not read here.
    return input.getMetadata().containsKey(Emitter.LAST_EMITTED);
  }

  private boolean isInitialCrawl(FetchInput input) {
    // Only the seeding call of a crawl arrives without an id.
    return !input.hasId();
  }

  private void emitStartLinkCandidates(FetchContext fetchContext) {
    // Emitted in this order: the configured start links, then the sitemap pseudo-id, then the bulk
    // links.
    props.startLinks().forEach((s) -> candidateEmitter.emitCandidate(fetchContext, s));
    candidateEmitter.emitCandidate(fetchContext, CRAWL_SITEMAP);
    bulkStartLinkList(config).forEach(s -> candidateEmitter.emitCandidate(fetchContext, s));
  }

  /**
   * Splits the bulk text on newlines, trims each line and drops blank ones; for example " a\n\n b
   * " gives [a, b]. A null value gives an empty list.
   */
  public static List<String> bulkStartLinkList(WebConfig config) {
    if (config.properties().bulkStartLinks() == null) {
      return List.of();
    }

    return Arrays.stream(config.properties().bulkStartLinks().split("\n"))
        .map(String::trim).filter(s -> !s.isBlank()).collect(Collectors.toList());
  }

  @Override
  public StopResult stop(StopContext context) {
    try {
      // If closing throws, it is wrapped in a WebConnectorException and the default stop is never
      // reached.
      client.close();
    } catch (IOException e) {
      throw new WebConnectorException("Error when stopping the fetcher", e);
    }

    return ContentFetcher.super.stop(context);
  }
}
