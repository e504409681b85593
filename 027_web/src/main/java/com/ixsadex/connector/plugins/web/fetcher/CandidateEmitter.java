/*
 * Emits crawl candidates and tags each with a depth (link hops from a seed) and, for links and
 * sitemap entries, a parent id. A fetch input with no depth entry counts as a seed and gets depth
 * 0. Any other input passes depth + 1 and its own id to the child, which is dropped once past
 * maxDepth unless maxDepth is negative.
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
    public static final String PARENT = "parent";
    public final int maxDepth;

    @Inject
    public CandidateEmitter(WebConfig config) {
        this.maxDepth = config.properties().limitDocumentsConfig().depth();
    }

    public void emitCandidate(ContentFetcher.FetchContext context, String id) {
        if (!context.getFetchInput().getMetadata().containsKey(DEPTH)) {
            emitInitialCandidate(context, id);
        } else {
            // The stored depth must be a boxed Long, which is what this class writes. Example: a
            // parent at depth 2 gives a child at depth 3, which is emitted when maxDepth is 3 and
            // ignored when it is 2.
            long depth = (long) context.getFetchInput().getMetadata().get(DEPTH) + 1L;
            if (isLegalDepth(depth)) {
                log.info("Emitting link candidate {}", id);
                String parent = context.getFetchInput().getId();
                context.newCandidate(id)
                        .metadata(m -> m.merge(Map.of(DEPTH, depth, PARENT, parent)))
                        .emit();
            } else {
                log.info("Candidate {} ignored as maximum depth of {} has been reached", id, maxDepth);
            }
        }
    }

    private void emitInitialCandidate(ContentFetcher.FetchContext context, String id) {
        log.info("Emitting initial candidate {}", id);
        context.newCandidate(id)
                .metadata(m -> m.merge(Map.of(DEPTH, 0L)))
                .emit();
    }

    private boolean isLegalDepth(long depth) {
        // A negative maxDepth disables the limit.
        return maxDepth < 0 || depth <= maxDepth;
    }

    public void emitSitemapCandidate(ContentFetcher.FetchContext context, String id, String parent) {
        log.info("Emitting sitemap candidate {}", id);
        // Sitemap entries restart at depth 0, so links found on them start again at 1.
        context.newCandidate(id)
                .metadata(m -> m.merge(Map.of(DEPTH, 0L, "_is_sitemap_url", true, PARENT, parent)))
                .emit();
    }

}
