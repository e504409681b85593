/*
 * Exports users, groups and changes from an LDAP directory through an LdapComponent, wrapping each
 * export in a Failsafe retry policy built from the settings on LdapExportMain. Each attempt opens
 * a fresh component and closes it with try-with-resources. The user and group exports store the
 * latest page cookie outside the retried block, so a retry resumes paging from the last page
 * reached rather than from the start. Every failed attempt bumps a counter in the ExportStats
 * object that the constructor also hands to LdapExportMain.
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

public class LdapExporter {

  private static final Logger logger = LoggerFactory.getLogger(LdapExporter.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";

  /**
   * Only LDAPExceptions whose result code is in this set are retried; any other failure ends the
   * export at once.
   */
  private static final Set<Integer> LDAP_ERROR_CODES_TO_RETRY = Sets
      .newHashSet(81, 91, 85);

  private final LDAPConfig ldapConfig;
  /**
   * The same instance is passed to LdapExportMain in the constructor, so counts recorded here are
   * visible there.
   */
  public ExportStats exportStats = new ExportStats();
  private final int fullCrawlPageSize;
  private final int incrementalPageSize;
  private final RetryPolicy retryPolicy;
  private final LdapExportMain ldapExportMain;

  public LdapExporter(LDAPConfig ldapConfig, int numThreads, int fullCrawlPageSize, int incrementalPageSize,
      LdapExportMain ldapExportMain) {
    this.ldapConfig = ldapConfig;
    this.fullCrawlPageSize = fullCrawlPageSize;
    this.incrementalPageSize = incrementalPageSize;
    this.ldapExportMain = ldapExportMain;
    ldapExportMain.setStats(this.exportStats);
    // Delays grow by the factor from the base delay up to the max delay; with a base of 100 ms, a
    // factor of 2 and a max of 1000 ms, the waits run 100, 200, 400, 800, 1000 ms. The max delay
    // also caps the total retry duration.
    this.retryPolicy = new RetryPolicy().withBackoff(
            ldapExportMain.getRetryBackoffDelayMs(),
            ldapExportMain.getRetryBackoffMaxDelayMs(),
            TimeUnit.MILLISECONDS,
            ldapExportMain.getRetryBackoffFactor())
        .withMaxRetries(ldapExportMain.getRetryAttempts())
        .withMaxDuration(ldapExportMain.getRetryBackoffMaxDelayMs(), TimeUnit.MILLISECONDS)
        .retryOn(ex -> {
          if (ex instanceof LDAPException) {
            LDAPException ldapException = (LDAPException) ex;
            return LDAP_ERROR_CODES_TO_RETRY
                .contains(ldapException.getResultCode().intValue());
          }
          return false;
        });
  }

  public void exportUsers(Consumer<LdapObject> consumer) {
    // Held outside the retried lambda so that it survives across attempts; the first attempt
    // passes an empty array as the cookie.
    AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);
    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context)).run(() -> {
      try (LdapComponent unboundidLdapComponent = buildComponent()) {
        unboundidLdapComponent.open();
        String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
        String userBaseDn = ldapConfig.activeDirectoryLdapSettings().userBaseDn();
        // The array is never null, so Optional.of cannot throw here.
        Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
        do {
          // A blank user base DN falls back to the general base DN. The loop stops once getUsers
          // returns an empty Optional, so get() is only called on a present cookie.
          nextPageCookie = unboundidLdapComponent.getUsers(StringUtils.isBlank(userBaseDn) ? baseDn : userBaseDn,
              (int) fullCrawlPageSize, nextPageCookie.get(), consumer);
          if (nextPageCookie.isPresent()) {
            // Saving each cookie lets a retried attempt request the page after the last one
            // completed. Objects already given to the consumer during the failed page may reach it
            // again.
            nextPageCookieAr.set(nextPageCookie.get());
          }
        } while (nextPageCookie.isPresent());
      }
    });
  }

  public void exportGroups(Consumer<LdapObject> consumer) {
    // Unlike exportUsers, one connection provider is created before the retry and shared by every
    // attempt.
    UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
    AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);
    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context)).run(() -> {
      try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig,
          unboundLDAPConnectionProvider)) {
        unboundidLdapComponent.open();
        String baseDn = ldapConfig.activeDirectoryLdapSettings().baseDn();
        String groupBaseDn = ldapConfig.activeDirectoryLdapSettings().groupBaseDn();
        Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
        do {
          nextPageCookie = unboundidLdapComponent.getGroups(StringUtils.isBlank(groupBaseDn) ? baseDn : groupBaseDn,
              (int) fullCrawlPageSize, nextPageCookie.get(), consumer);
          if (nextPageCookie.isPresent()) {
            nextPageCookieAr.set(nextPageCookie.get());
          }
        } while (nextPageCookie.isPresent());
      }
    });
  }

  private void handleFailedAttempt(Throwable failure, ExecutionContext context) {
    // Counts every failed attempt, including the last one before retries run out.
    this.exportStats.inc("numFailedAttempts");
    logger.info(ATTEMPT_LOGGING_MESSAGE, failure, context.getExecutions(), context.getElapsedTime(),
        context.getStartTime());
  }

  public void exportChanges(String since, Consumer<LdapChange> consumer) throws Exception {
    // The timestamp is read as UTC, and the one-second bump means a change stamped exactly at
    // since is not returned.
    LocalDateTime ldt = LocalDateTime.parse(since, LdapUtil.LDAP_DATETIME_FORMATTER);
    OffsetDateTime sinceOffsetDateTime = OffsetDateTime
        .ofInstant(ldt.toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
        // Bump up the time by one second so that the incremental query
        // doesn't repeatedly return the same objects.
        .plusSeconds(1);
    // No cookie is kept here, so each retry reruns the whole incremental query from
    // sinceOffsetDateTime.
    Failsafe.with(retryPolicy).onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context)).run(() -> {
      UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
      try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig,
          unboundLDAPConnectionProvider)) {
        unboundidLdapComponent.open();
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

  /**
   * Package-private and called once per attempt by exportUsers, so every attempt gets a new
   * connection provider.
   */
  LdapComponent buildComponent() {
    UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);

    return new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider);
  }
}
