package com.ixsadex.connector.plugins.ldapacls.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Prevents inactivity timeout by periodically emitting a delete of a fixed doc id.
 */
public class IndexingInactivityTimeoutPrevention {

    // fixed id, so the periodic deletes always target the same doc
    private static final String LW_DOC_ACTIVITY = "_lw_doc_activity";
    private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> schedule;

    /**
     * activityTimeout is taken in seconds. For example, 600 gives a 300 s period with the first
     * delete after 150 s. Values below 2 give a period of 0, which scheduleAtFixedRate rejects.
     */
    public void run(ContentFetcher.FetchContext fetchContext, long activityTimeout) {
        long period = activityTimeout / 2;
        schedule = exec.scheduleAtFixedRate(() -> fetchContext.newDelete(LW_DOC_ACTIVITY).emit(),
                period / 2, period, TimeUnit.SECONDS);
    }

    /**
     * run may not have been called: a crawl resumed from its checkpoints has no seed input. The
     * executor cannot be restarted after this.
     */
    public void stop() {
        if (schedule != null) {
            schedule.cancel(true);
        }
        exec.shutdownNow();
    }

}
