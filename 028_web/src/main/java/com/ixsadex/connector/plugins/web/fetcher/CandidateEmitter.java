/*
 * Emits link candidates and tracks crawl depth in each candidate's "depth" metadata. A fetch input
 * without depth yields the id itself at depth 0. Otherwise the candidate gets the parent's depth
 * plus one and is dropped once that passes maxDepth from limitDocumentsConfig. A negative maxDepth
 * means no limit.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CandidateEmitter {

  private static final String DEPTH = "depth";

  public final int maxDepth;

  @Inject
  public CandidateEmitter(WebConfig config) {
    this.maxDepth = config.properties().limitDocumentsConfig().depth();
  }

  public void emitCandidate(ContentFetcher.FetchContext context, String id) {

    if (!context.getFetchInput().getMetadata().containsKey(DEPTH)) {
      emitInitialCandidate(context, id);
    } else {
      // The cast needs a Long, which holds for every depth this class writes, since it only writes
      // long values.
      long depth = (long) context.getFetchInput().getMetadata().get(DEPTH);
      long nextDepth = depth + 1;

      if (isLegalDepth(nextDepth)) {
        logger.info("Emitting link candidate {}", id);
        context.newCandidate(id).metadata(m -> m.merge(Map.of(DEPTH, nextDepth))).emit();
      } else {
        logger.info("Candidate {} ignored as maximum depth of {} has been reached", id, this.maxDepth);
      }
    }
  }

  private void emitInitialCandidate(final ContentFetcher.FetchContext context, final String id) {
    logger.info("Emitting initial candidate {}", id);
    context.newCandidate(id)
        .metadata(m -> m.merge(Map.of(DEPTH, 0L)))
        .emit();
  }

  private boolean isLegalDepth(long depth) {
    // With maxDepth 2, a parent at depth 2 gives nextDepth 3, which fails this check.
    return this.maxDepth < 0 || depth <= this.maxDepth;
  }

  /**
   * Sitemap URLs restart at depth 0, whatever the parent's depth.
   */
  public void emitSitemapCandidate(ContentFetcher.FetchContext context, String id) {
    logger.info("Emitting sitemap candidate {}", id);
    context.newCandidate(id)
        .metadata(m -> m.merge(Map.of(DEPTH, 0L, 
            // Marks the candidate as a sitemap URL
            "_is_sitemap_url", true)))
        .emit();
  }
}
