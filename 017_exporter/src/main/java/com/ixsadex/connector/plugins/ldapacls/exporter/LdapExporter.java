/*
 * Runs full and incremental exports of directory users and groups, each wrapped in one shared
 * Failsafe retry policy. Full exports page through results by cookie, and they keep the last
 * cookie outside the retried block so that a retry resumes from the last page received.
 * Incremental exports pass a start time to the component, which does its own paging. Every failed
 * attempt bumps a counter in exportStats, and that object is also handed to ldapExportMain. Each
 * attempt opens its own component in try-with-resources, so the connection is closed whether the
 * attempt succeeds or fails.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.LdapChange;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.config.LDAPConfig;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundidLdapComponent;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;
import com.ixsadex.fusion.connector.stats.ExportStats;
import com.unboundid.ldap.sdk.LDAPException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ALL")
/**
 * Class responsible for exporting Users and Groups from LDAP.
 */
public class LdapExporter {

  private static final Logger logger = LoggerFactory.getLogger(LdapExporter.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";

  // Specifies the LDAP error codes to retry on (server down, connect error, timeout).
  private static final Set<Integer> LDAP_ERROR_CODES_TO_RETRY = Sets.newHashSet(
      81,
      91,
      85
  );

  /**
   * Source of the connection settings and base DNs; each export reads the DNs again on every
   * attempt.
   */
  private final LDAPConfig ldapConfig;
  // Number of results to return for full crawl.
  private final int fullCrawlPageSize;
  // Number of results to return for incremental crawl.
  private final int incrementalPageSize;
  // Policy which defines retry behavior for failures.
  private final RetryPolicy retryPolicy;
  private final LdapExportMain ldapExportMain;

  /**
   * Only numFailedAttempts is incremented here; the same instance is also registered with
   * ldapExportMain.
   */
  public ExportStats exportStats = new ExportStats();

  public LdapExporter(LDAPConfig ldapConfig, int numThreads, int fullCrawlPageSize,
      int incrementalPageSize, LdapExportMain ldapExportMain) {
    this.ldapConfig = ldapConfig;
    this.fullCrawlPageSize = fullCrawlPageSize;
    this.incrementalPageSize = incrementalPageSize;
    this.ldapExportMain = ldapExportMain;
    // Hands over the same instance rather than a copy, so ldapExportMain sees the counts as they
    // change.
    ldapExportMain.setStats(exportStats);

    // Waits grow from the backoff delay by the factor up to the max delay; with 100 ms, factor 2
    // and max 1000 ms the waits are 100, 200, 400, 800, then 1000. The total duration is capped by
    // that same max delay value.
    this.retryPolicy = new RetryPolicy()
        .withBackoff(ldapExportMain.getRetryBackoffDelayMs(), ldapExportMain.getRetryBackoffMaxDelayMs(), TimeUnit.MILLISECONDS, ldapExportMain.getRetryBackoffFactor())
        .withMaxRetries(ldapExportMain.getRetryAttempts())
        .withMaxDuration(ldapExportMain.getRetryBackoffMaxDelayMs(), TimeUnit.MILLISECONDS)
        .retryOn(cause -> {
          // Only LDAPException results with a listed code are retried; any other failure ends the
          // run at once.
          if (cause instanceof LDAPException) {
            LDAPException ldape = (LDAPException) cause;
            return LDAP_ERROR_CODES_TO_RETRY.contains(ldape.getResultCode().intValue());
          }
          return false;
        });
  }

  /**
   * Gets all of the Active Directory Users and sends them to be indexed
   */
  public void exportUsers(Consumer<LdapObject> consumer) {
    // Built once, outside the retried block, so every attempt of this export shares the same
    // provider.
    UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);

    // The empty array asks for the first page; keeping the cookie outside the lambda lets a retry
    // continue from the last page received.
    AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[]{});
    Failsafe
        .with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            final String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
            final String userBaseDn = ldapConfig.activeDirectoryLdapSettings().userBaseDn();
            // On the first attempt this is the empty cookie; after a failure it is the last cookie
            // stored by a completed call.
            Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
            boolean fetchMore;
            do {
              // A blank userBaseDn falls back to baseDn. Each call hands the page's objects to the
              // consumer and returns the next cookie, or empty once no pages remain.
              nextPageCookie = unboundidLdapComponent.getUsers(StringUtils.isBlank(userBaseDn) ? baseDn : userBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
              if (nextPageCookie.isPresent()) {
                // The cookie is stored only after the call returns, so a page whose call failed is
                // requested again on retry.
                nextPageCookieAr.set(nextPageCookie.get());
              }
              fetchMore = nextPageCookie.isPresent() ? true : false;
            } while (fetchMore);
          }
        });

  }

  /**
   * Gets all of the Active Directory Groups and sends them to be indexed.
   */

  public void exportGroups(Consumer<LdapObject> consumer) {
    // Shared by all attempts, as in exportUsers.
    UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
    AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[]{});
    Failsafe
        .with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            final String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
            final String groupBaseDn = ldapConfig.activeDirectoryLdapSettings().groupBaseDn();
            // Starts with the empty cookie, or with the last stored one after a failed attempt.
            Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
            boolean fetchMore;
            do {
              // A blank groupBaseDn falls back to baseDn; paging and resumption work as in
              // exportUsers.
              nextPageCookie = unboundidLdapComponent.getGroups(StringUtils.isBlank(groupBaseDn) ? baseDn : groupBaseDn, fullCrawlPageSize, nextPageCookie.get(), consumer);
              if (nextPageCookie.isPresent()) {
                nextPageCookieAr.set(nextPageCookie.get());
              }
              fetchMore = nextPageCookie.isPresent() ? true : false;
            } while (fetchMore);
          }
        });

  }

  /**
   * Registered on every export, so it runs once for each failed attempt and logs the execution
   * count, elapsed time and start time.
   */
  private void handleFailedAttempt(Throwable failure, ExecutionContext context) {
    exportStats.inc("numFailedAttempts");
    logger.info(ATTEMPT_LOGGING_MESSAGE, failure, context.getExecutions(), context.getElapsedTime(), context.getStartTime());
  }

  public void exportChanges(String since, Consumer<LdapChange> consumer) throws Exception {
    // since must match LdapUtil.LDAP_DATETIME_FORMATTER, or parsing throws before any connection
    // is made.
    LocalDateTime ldt = LocalDateTime.parse(since, LdapUtil.LDAP_DATETIME_FORMATTER);
    // The parsed time is read as UTC and moved one second later, so 10:15:30 becomes a lower bound
    // of 10:15:31.
    OffsetDateTime sinceOffsetDateTime = OffsetDateTime.ofInstant(ldt.toInstant(ZoneOffset.UTC), ZoneOffset.UTC).plusSeconds(1L);
    Failsafe
        .with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context))
        .run(() -> {
          // Unlike the full exports, a fresh provider is created on each attempt.
          UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
          try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
            unboundidLdapComponent.open();
            // get users and groups update since
            unboundidLdapComponent.retrieveLdapChanges(sinceOffsetDateTime, consumer, incrementalPageSize);
          }
        });
  }

  public ExportStats getExportStats() {
    return exportStats;
  }

  public LdapExportMain getLdapExportMain() {
    return ldapExportMain;
  }

  public LDAPConfig getLdapConfig() {
    return ldapConfig;
  }

}
