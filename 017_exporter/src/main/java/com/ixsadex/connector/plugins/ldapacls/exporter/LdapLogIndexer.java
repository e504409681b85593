/*
 * Test indexer that writes directory users, groups or changes to the log instead of indexing them.
 * A blank stored cookie selects a full export, with users and groups numbered separately.
 * Otherwise it fetches the changes since that cookie. Either way it ends by logging the current
 * UTC time as the cookie for the next run.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.ixsadex.connector.plugins.ldapacls.LdapChangeType;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LdapIndexer which doesn't index into Fusion. Instead, it just logs the users/groups;
 * Useful for testing LDAP/AD connections.
 */
public class LdapLogIndexer implements LdapIndexer {

  private static final Logger logger = LoggerFactory.getLogger(LdapLogIndexer.class);

  /**
   * Blank means no earlier crawl; otherwise it is passed unchanged to exportChanges as the since
   * time.
   */
  private final String lastCookie;

  public LdapLogIndexer(String lastCookie) {
    this.lastCookie = lastCookie;
  }

  /**
   * The new cookie is taken before exporting, so changes made while the export runs fall after it
   * and are picked up next time.
   */
  @Override
  public void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception {
    // Since we are not actually indexing, use current time as last cookie
    final String newCookie = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC));
    if (StringUtils.isBlank(this.lastCookie)) {
      // An AtomicInteger serves as a mutable counter that the lambda can capture; numbering starts
      // at 1.
      AtomicInteger userIndex = new AtomicInteger(0);
      if (!skipUsers) {
        logger.info("Users:");
        ldapExporter.exportUsers(ldapObject -> {
          logger.info("  User {}: netBiosName={}, samAccountName={}, memberOf={}",
              userIndex.incrementAndGet(),
              ldapObject.getLdapObjectIdentifier().getNetbiosDomain(),
              ldapObject.getLdapObjectIdentifier().getSamAccountName(),
              ldapObject.getMemberOf()
          );
        });
      }
      if (!skipGroups) {
        logger.info("Groups:");
        AtomicInteger groupIndex = new AtomicInteger(0);
        ldapExporter.exportGroups(ldapObject -> {
          logger.info("  Group {}: netBiosName={}, samAccountName={}, memberOf={}",
              groupIndex.incrementAndGet(),
              ldapObject.getLdapObjectIdentifier().getNetbiosDomain(),
              ldapObject.getLdapObjectIdentifier().getSamAccountName(),
              ldapObject.getMemberOf()
          );
        });
      }
    } else {
      logger.info("Fetching changes since cookie: {}", this.lastCookie);
      // Only UPDATE and DELETE changes are logged; any other change type is silently passed over.
      ldapExporter.exportChanges(this.lastCookie, change -> {
        if (change.getLdapChangeType().equals(LdapChangeType.UPDATE)) {
          logger.info("{}", change);
        } else if (change.getLdapChangeType().equals(LdapChangeType.DELETE)) {
          logger.info("Delete {}\\{}",
              change.getLdapObject().getLdapObjectIdentifier().getNetbiosDomain(),
              change.getLdapObject().getLdapObjectIdentifier().getSamAccountName()
          );
        }
      });
    }
    // Logged even when both skip flags are set and nothing was fetched.
    logger.info("Done fetching users and groups. Incremental cookie for next crawl: {}", newCookie);
  }
}
