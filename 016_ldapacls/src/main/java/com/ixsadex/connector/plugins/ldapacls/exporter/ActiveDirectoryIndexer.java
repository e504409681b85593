package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.LdapAclEmitter;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.unboundid.ldap.sdk.LDAPException;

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

/**
 * Pages the users, then the groups, out of the LDAP directory and emits the ACL documents the
 * document creator builds for each, after the all-users document. A page that fails with a
 * connection error (LDAP result codes 81, 85, 91) is retried on a new connection, resuming from the
 * last page cookie; the retries follow the fetch retry settings. Holds no state between crawls.
 */
public class ActiveDirectoryIndexer {

  private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryIndexer.class);

  private static final String ATTEMPT_LOGGING_MESSAGE = "Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}";

  private static final Set<Integer> LDAP_ERROR_CODES_TO_RETRY = Sets.newHashSet(81, 91, 85);

  /**
   * Entries asked for in one page.
   */
  static final int PAGE_SIZE = 500;

  private final LdapAclsConfig config;
  private final ActiveDirectoryDocumentCreator documentCreator;
  private final LdapAclEmitter emitter;

  @Inject
  public ActiveDirectoryIndexer(LdapAclsConfig config, ActiveDirectoryDocumentCreator documentCreator, LdapAclEmitter emitter) {
    this.config = config;
    this.documentCreator = documentCreator;
    this.emitter = emitter;
  }

  public void index(ContentFetcher.FetchContext fetchContext) {
    String jobId = fetchContext.getJobRunInfo().getId();
    LdapAclsConfig.Properties props = config.properties();
    RetryPolicy retryPolicy = buildRetryPolicy(props.fetchRetryProperties());

    emitter.emitAcl(documentCreator.getAllUsersDoc(jobId), fetchContext);
    // A blank user or group search base falls back to the base DN.
    export(retryPolicy, StringUtils.defaultIfBlank(props.userSearchBaseDn(), props.baseDn()), true,
        user -> documentCreator.getUserDocs(user, jobId).forEach(doc -> emitter.emitAcl(doc, fetchContext)));
    export(retryPolicy, StringUtils.defaultIfBlank(props.groupSearchBaseDn(), props.baseDn()), false,
        group -> documentCreator.getGroupDocs(group, jobId).forEach(doc -> emitter.emitAcl(doc, fetchContext)));
  }

  /**
   * The cookie lives outside the retried block, so a retry resumes after the last page returned. A
   * page that fails partway is read again, so its entries may be emitted twice.
   */
  private void export(RetryPolicy retryPolicy, String baseDn, boolean users, Consumer<LdapObject> consumer) {
    AtomicReference<byte[]> nextPageCookieAr = new AtomicReference<>(new byte[0]);
    Failsafe.with(retryPolicy)
        .onFailedAttempt((result, failure, context) -> handleFailedAttempt(failure, context)).run(() -> {
      try (LdapComponent ldapComponent = buildComponent()) {
        ldapComponent.open();
        Optional<byte[]> nextPageCookie = Optional.of(nextPageCookieAr.get());
        do {
          nextPageCookie = users
              ? ldapComponent.getUsers(baseDn, PAGE_SIZE, nextPageCookie.get(), consumer)
              : ldapComponent.getGroups(baseDn, PAGE_SIZE, nextPageCookie.get(), consumer);
          nextPageCookie.ifPresent(nextPageCookieAr::set);
        } while (nextPageCookie.isPresent());
      }
    });
  }

  /**
   * As the exporter took the fetch retry settings: the backoff starts at delayMs, grows by
   * delayFactor up to maxTimeLimitMs, which also bounds the time of all attempts. Without them: 1
   * retry, 1 s to 150 s.
   */
  private RetryPolicy buildRetryPolicy(RetryConfig.Properties retry) {
    long delayMs = retry != null ? retry.delayMs() : 1000;
    long maxDelayMs = retry != null ? retry.maxTimeLimitMs() : 150000;
    double delayFactor = retry != null ? retry.delayFactor() : 2.0;
    int maxRetries = retry != null ? retry.maxRetries() : 1;
    return new RetryPolicy()
        .withBackoff(delayMs, maxDelayMs, TimeUnit.MILLISECONDS, delayFactor)
        .withMaxRetries(maxRetries)
        .withMaxDuration(maxDelayMs, TimeUnit.MILLISECONDS)
        .retryOn(ex -> ex instanceof LDAPException
            && LDAP_ERROR_CODES_TO_RETRY.contains(((LDAPException) ex).getResultCode().intValue()));
  }

  private void handleFailedAttempt(Throwable failure, ExecutionContext context) {
    logger.info(ATTEMPT_LOGGING_MESSAGE, failure, context.getExecutions(), context.getElapsedTime(),
        context.getStartTime());
  }

  LdapComponent buildComponent() {
    return new UnboundidLdapComponent(config, new UnboundLDAPConnectionProvider(config));
  }
}
