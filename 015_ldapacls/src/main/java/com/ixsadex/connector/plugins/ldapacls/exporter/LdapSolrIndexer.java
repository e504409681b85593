/*
 * Writes LDAP users and groups into a Solr collection as access-control documents. index() seeds a
 * shared "all-users" record, optionally deletes this data source's earlier LDAP documents, and
 * then runs a full export. The exporter's callbacks feed each object to indexObject, which always
 * builds a DN document plus a user-or-group document. Every document passes through
 * addSolrDocument, which stamps batch and job fields and buffers it in the shared batch list. The
 * buffer is flushed every UPDATE_BATCH_SIZE documents and once more at the end, and then one hard
 * commit is sent.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapSolrIndexer implements LdapIndexer {
  private static final Logger logger = LoggerFactory.getLogger(LdapSolrIndexer.class);
  /**
   * Flush threshold for the pending add buffer; addSolrDocument sends the batch once its size
   * reaches this value.
   */
  protected static final int UPDATE_BATCH_SIZE = 5000;
  protected static final int DELETE_BATCH_SIZE = 500;
  /**
   * Shared principal: every USER document lists it in outbound_ss, so anything granted to it
   * reaches all users.
   */
  public static final String ALL_USERS = "all-users";
  protected static final String ACL_DOC_BOOLEAN_FIELD = "_lw_acl_doc_b";
  String solrCollection;
  String base;
  int aclCommitAfter;
  private final boolean clean;
  String lastUpdatedOverride;
  String datasourceId;
  /**
   * Random UUID assigned at the start of each index() run and stamped on every document as
   * _lw_batch_id_s, so a later delete can find documents that this run did not touch.
   */
  String currentBatchId;
  /**
   * Pending IDs for deleteById; index() submits them only when the list is non-empty.
   */
  protected List<String> deleteBatch = Lists.newArrayList();
  private final String userIdAttribute;
  private final String whenChangedAttribute;
  private final List<String> additionalAttributes;
  private final List<String> groupMembersAttributes;
  private final List<String> memberofAttributes;
  protected ExportStats exportStats;
  /**
   * Pending add buffer shared by all addSolrDocument calls; replaced with a fresh list after each
   * threshold flush.
   */
  protected Collection<SolrInputDocument> batch = Lists.newArrayList();
  protected List<String> batchIds = Lists.newArrayList();
  /**
   * Set to true only when the incremental branch of index() is taken.
   */
  private boolean isIncremental;
  private SolrClient solrClient;
  private String jobId;

  public LdapSolrIndexer(String base, SolrClient solrClient, String solrCollection, boolean clean, String lastUpdatedOverride, String datasourceId, int aclCommitAfter, String userIdAttribute, String whenChangedAttribute, List<String> additionalAttributes, List<String> groupMembersAttributes, List<String> memberofAttributes, ExportStats exportStats, String jobId) {
    this.base = base;
    this.solrCollection = solrCollection;
    this.clean = clean;
    this.lastUpdatedOverride = lastUpdatedOverride;
    this.datasourceId = datasourceId;
    this.aclCommitAfter = aclCommitAfter;
    this.userIdAttribute = userIdAttribute;
    this.whenChangedAttribute = whenChangedAttribute;
    this.additionalAttributes = additionalAttributes;
    this.groupMembersAttributes = groupMembersAttributes;
    this.memberofAttributes = memberofAttributes;
    this.exportStats = exportStats;
    this.solrClient = solrClient;
    this.jobId = jobId;
  }

  /**
   * Synchronized so that two concurrent callers do not both see zero matches and both insert the
   * record.
   */
  public synchronized void initAllUsersRecord(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator) {
    SolrQuery query = new SolrQuery();
    String qStr = String.format("type_s:%s", ALL_USERS);
    query.set("q", qStr);
    // rows=0 returns only the match count, which is all the existence check needs.
    query.set("rows", 0);
    query.set("cache", false);
    query.setFields("id");
    QueryResponse qr;
    try {
      qr = solrClient.query(this.solrCollection, query);
    } catch (SolrServerException | IOException e) {
      logger.error("Could not fetch the all users record from solr", e);
      return;
    }

    // Zero matches means no all-users record exists yet, so one is built and added directly to the
    // client rather than through the batch.
    if (qr.getResults().getNumFound() <= 0L) {
      logger.info("Detected that we need to create the all-users access control document!");
      SolrInputDocument solrDoc = new SolrInputDocument(new String[0]);
      solrDoc.setField("_lw_data_source_s", "all users placeholder");
      solrDoc.setField("inbound_ss", Collections.singletonList(ALL_USERS));
      solrDoc.setField("type_s", ALL_USERS);
      solrDoc.setField("label_s", "All users access control document");
      // In same-core-same-field mode the record is keyed by _lw_acl_ss and expanded by the
      // generator; otherwise it uses the fixed id "all-users".
      if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
        solrDoc.setField("_lw_acl_ss", Collections.singletonList(ALL_USERS));
        try {
          solrClient.add(this.solrCollection, aclDocumentGenerator.createAclDocuments(solrDoc, "_lw_acl_ss"));
        } catch (SolrServerException | IOException e) {
          throw new RuntimeException("Failed to generate the all-users document", e);
        }
      } else {
        solrDoc.setField("id", ALL_USERS);
        try {
          solrClient.add(this.solrCollection, solrDoc);
        } catch (SolrServerException | IOException e) {
          throw new RuntimeException("Failed to generate the all-users document", e);
        }
      }
    } else {
      logger.info("The all-users record has already been initialized.");
    }
  }

  /**
   * Runs one export: seed all-users, optional clean, choose a mode, flush pending adds and
   * deletes, then commit. With no override, lastUpdated is null, so a full export runs.
   */
  @Override
  public void index(LdapExporter ldapExporter, boolean skipUsers, boolean skipGroups) throws Exception {
    AclDocumentGenerator aclDocumentGenerator = new AclDocumentGenerator(this.solrClient, this.solrCollection);
    initAllUsersRecord(ldapExporter, this.solrClient, aclDocumentGenerator);
    // Must be set before any document is added, because addSolrDocument stamps it on every
    // document.
    this.currentBatchId = UUID.randomUUID().toString();
    if (this.clean) {
      // Builds "(type_s:A OR type_s:B ...) AND _lw_data_source_s:<id>", with one clause per
      // LdapTypeEnum value. The length check skips " OR " before the first clause, when only "("
      // is present.
      StringBuilder deleteQuery = new StringBuilder("(");
      for (LdapTypeEnum ldapTypeEnum : LdapTypeEnum.values()) {
        if (deleteQuery.length() > 1) {
          deleteQuery.append(" OR ");
        }
        deleteQuery.append("type_s:").append(ldapTypeEnum.toString());
      }
      // Escaping keeps characters such as ':' or spaces in the datasource id from breaking the
      // query syntax.
      deleteQuery.append(") AND _lw_data_source_s:").append(ClientUtils.escapeQueryChars(this.datasourceId));
      logger.info("Running clean on ldap index. DeleteQuery=\"{}\"", deleteQuery);
      // aclCommitAfter is passed as the commit-within time in milliseconds.
      this.solrClient.deleteByQuery(this.solrCollection, deleteQuery.toString(), this.aclCommitAfter);
    }

    String lastUpdated;
    if (StringUtils.isNotBlank(this.lastUpdatedOverride)) {
      // The value "full" (any case) forces a full export; any other non-blank value is used as the
      // last-updated marker.
      lastUpdated = this.lastUpdatedOverride.equalsIgnoreCase("full") ? null : this.lastUpdatedOverride;
      logger.info("Last updated timestamp found from override parameter: {}", lastUpdated);
    } else {
      lastUpdated = null;
      logger.info("Last updated timestamp found from solr query: {}", lastUpdated);
    }

    if (lastUpdated != null) {
      // Incremental mode needs a configured whenChanged attribute; incrementalExport here always
      // throws NotImplementedException, so this branch fails unless a subclass overrides it.
      if (supportsIncremental() && StringUtils.isNotBlank(lastUpdated)) {
        this.isIncremental = true;
        incrementalExport(ldapExporter, this.solrClient, aclDocumentGenerator, lastUpdated);
        submitBatch(this.solrClient);
      } else {
        // Fallback: re-export everything under the new batch id, then remove documents of the four
        // listed types whose batch id differs, which are objects no longer present in LDAP.
        logger.info("Performing an incremental crawl the slow way. Full crawl, then delete the orphans at the end.");
        fullExport(ldapExporter, this.solrClient, aclDocumentGenerator, skipUsers, skipGroups);
        // Flush before the orphan delete so that this run's last documents are stored under the
        // new batch id.
        submitBatch(this.solrClient);
        SolrIndexerUtil.deleteRecordsFromPreviousExport(this.solrClient, this.solrCollection, this.datasourceId, this.currentBatchId, Arrays.asList(new LdapTypeEnum[]{LdapTypeEnum.LDAP_GROUP, LdapTypeEnum.LDAP_GROUP_DN, LdapTypeEnum.USER, LdapTypeEnum.USER_DN}), this.aclCommitAfter);
      }
    } else {
      fullExport(ldapExporter, this.solrClient, aclDocumentGenerator, skipUsers, skipGroups);
      submitBatch(this.solrClient);
    }

    if (this.deleteBatch.size() > 0) {
      submitDeleteBatch(this.solrClient);
    }

    // Explicit commit with waitFlush and waitSearcher both true, so changes are searchable when
    // index() returns; the commitMessage parameter labels it.
    UpdateRequest ur = new UpdateRequest();
    ur.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
    ur.setParam("commitMessage", "LDAP_CRAWL_COMPLETED");
    ur.process(this.solrClient, this.solrCollection);
  }

  /**
   * Sends all queued IDs in one deleteById call and then empties the list, so a second call cannot
   * delete them twice.
   */
  protected void submitDeleteBatch(SolrClient solrClient) throws SolrServerException, IOException {
    Stopwatch deleteSw = Stopwatch.createStarted();
    solrClient.deleteById(this.solrCollection, this.deleteBatch, this.aclCommitAfter);
    logger.info("Delete acl record batch of {} items took {} ms", this.deleteBatch.size(), deleteSw.elapsed(TimeUnit.MILLISECONDS));
    this.deleteBatch.clear();
  }

  /**
   * Derives a lower-cased identifier, copies memberOf and members into sets (empty when null), and
   * indexes a DN document followed by a user-or-group document.
   */
  protected void indexObject(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapObject ldapObject, LdapTypeEnum type, boolean isUpdate) {
    String userId;
    // Falls back to the DN whenever userIdAttribute is blank, the attribute map is null, or the
    // attribute is missing, empty, or blank in its first value.
    if (StringUtils.isBlank(this.userIdAttribute) || ldapObject.getAdditionalAttributes() == null || (ldapObject.getAdditionalAttributes().get(this.userIdAttribute)) == null || (ldapObject.getAdditionalAttributes().get(this.userIdAttribute)).isEmpty() || StringUtils.isBlank(ldapObject.getAdditionalAttributes().get(this.userIdAttribute).get(0))) {
      try {
        LdapName ldapName = new LdapName(ldapObject.getLdapObjectIdentifier().getDn());
        // LdapName stores RDNs right to left, so the last index is the leftmost RDN: "CN=Report
        // Writers,OU=Groups,DC=example,DC=com" yields "Report Writers", which is lower-cased to
        // "report writers" below.
        userId = String.valueOf(ldapName.getRdn(ldapName.getRdns().size() - 1).getValue());
      } catch (InvalidNameException e) {
        // A malformed DN stops the whole export rather than skipping the object.
        throw new RuntimeException("DN " + ldapObject.getLdapObjectIdentifier().getDn() + " is not a valid LdapName", e);
      }
    } else {
      userId = ldapObject.getAdditionalAttributes().get(this.userIdAttribute).get(0);
    }
    // Lower-casing makes IDs from either source compare consistently with the lower-cased UPN and
    // member values.
    userId = StringUtils.lowerCase(userId);
    Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
    Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();
    String dn = ldapObject.getLdapObjectIdentifier().getDn();
    if (isUpdate && logger.isDebugEnabled()) {
      logger.debug("Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}", new Object[]{ldapObject, type, userId, memberOf, members, dn});
    }

    // Every object gets a DN document, so ACLs can be resolved either by DN or by the short
    // identifier.
    indexDnDocument(ldapExporter, solrClient, aclDocumentGenerator, type, userId, dn, ldapObject.getAdditionalAttributes());
    if (LdapTypeEnum.USER.equals(type)) {
      indexUserDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, type, userId, memberOf, members, dn, ldapObject.getAdditionalAttributes());
    } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
      indexUserDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, type, userId, memberOf, members, dn, ldapObject.getAdditionalAttributes());
    }

  }

  /**
   * The DN document links the DN to the short ID. inbound holds the DN, the ID and any
   * group-member attribute values; outbound holds the DN and any memberOf attribute values.
   */
  private void indexDnDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapTypeEnum type, String userId, String dn, Map<String, List<String>> additionalAttributes) {
    SolrInputDocument solrDoc = new SolrInputDocument(new String[0]);
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      solrDoc.setField("_lw_acl_ss", Collections.singletonList(dn));
    } else {
      solrDoc.setField("id", dn);
    }

    solrDoc.setField("_lw_data_source_s", this.datasourceId);
    SolrIndexerUtil.setField(solrDoc, "base_s", this.base);
    // The "-dn" suffix keeps these documents apart from the user or group documents of the same
    // object, for example USER versus USER-dn.
    solrDoc.setField("type_s", type + "-dn");
    Set<String> inbound = Sets.newHashSet(new String[]{dn, userId});
    Set<String> outbound = Sets.newHashSet(new String[]{dn});
    if (additionalAttributes != null) {
      for (Map.Entry<String, List<String>> entry : additionalAttributes.entrySet()) {
        // An attribute listed as group-members goes to inbound, one listed as memberof goes to
        // outbound, and any other attribute becomes a plain field. The first matching rule wins.
        if (this.groupMembersAttributes.contains(entry.getKey())) {
          inbound.addAll(entry.getValue());
        } else if (this.memberofAttributes.contains(entry.getKey())) {
          outbound.addAll(entry.getValue());
        } else {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }

    solrDoc.setField("inbound_ss", inbound);
    solrDoc.setField("outbound_ss", outbound);
    // Indexing failures are logged and swallowed, so a single bad document does not stop the
    // export.
    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }

  }

  /**
   * replaceChars with a one-character replacement string maps only '-' to '_' and deletes every
   * other listed character; for example "msDS-Principal.Name" becomes "msds_principalname_ss".
   */
  protected String cleanFieldName(Map.Entry<String, List<String>> entry) {
    return StringUtils.lowerCase(StringUtils.replaceChars(entry.getKey(), "-={}|:;'<>?,./~`!@#$%^&*() \"", "_")) + "_ss";
  }

  /**
   * Builds the principal document keyed by the lower-cased ID, carrying DN, base, type, optional
   * change time and UPN, and inbound/outbound edges taken from members and memberOf.
   */
  public void indexUserDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapObject ldapObject, LdapTypeEnum type, String userId, Set<String> memberOf, Set<String> members, String dn, Map<String, List<String>> additionalAttributes) {
    SolrInputDocument solrDoc = new SolrInputDocument(new String[0]);
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      solrDoc.setField("_lw_acl_ss", Collections.singletonList(userId));
    } else {
      solrDoc.setField("id", userId);
    }

    if (StringUtils.isNotBlank(dn)) {
      SolrIndexerUtil.setField(solrDoc, "dn_s", dn);
    }

    SolrIndexerUtil.setField(solrDoc, "base_s", this.base);
    solrDoc.setField("_lw_data_source_s", this.datasourceId);
    solrDoc.setField("type_s", type.toString());
    // whenChanged is kept both as the raw string and as a UTC date; the string is parsed with
    // LdapUtil's formatter, so a value in another format throws here.
    if (hasWhenChangedAttribute(ldapObject)) {
      solrDoc.setField("when_changed_s", getWhenChanged(ldapObject));
      LocalDateTime ldt = LocalDateTime.parse(getWhenChanged(ldapObject), LdapUtil.LDAP_DATETIME_FORMATTER);
      solrDoc.setField("when_changed_dt", Date.from(ldt.toInstant(ZoneOffset.UTC)));
    }

    if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      SolrIndexerUtil.setField(solrDoc, "upn_s", StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn()));
    }

    // inbound is the object itself plus its direct members, so a group reaches whoever belongs to
    // it.
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(userId);
    if (members != null) {
      inbound.addAll(members);
    }

    SolrIndexerUtil.setField(solrDoc, "inbound_ss", inbound);
    // outbound is the object itself plus the groups it belongs to; only USER documents also point
    // to all-users.
    Set<String> outbound = Sets.newHashSet(new String[]{userId});
    if (LdapTypeEnum.USER.equals(type)) {
      outbound.add("all-users");
    }

    if (memberOf != null && !memberOf.isEmpty()) {
      outbound.addAll(memberOf);
    }

    SolrIndexerUtil.setField(solrDoc, "outbound_ss", outbound);
    // Unlike the DN document, every non-null attribute is copied here, including member and
    // memberof attributes.
    if (additionalAttributes != null) {
      for (Iterator<Map.Entry<String, List<String>>> attrsIter = additionalAttributes.entrySet().iterator(); attrsIter.hasNext(); ) {
        Map.Entry<String, List<String>> entry = attrsIter.next();
        if (entry.getValue() != null) {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }

    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }

  }

  /**
   * Returns the first value of the configured attribute, or null when the attribute name is blank
   * or its value list is empty.
   */
  private String getWhenChanged(LdapObject ldapObject) {
    if (StringUtils.isNotBlank(this.whenChangedAttribute)) {
      List<String> whenChangedAtrs = ldapObject.getAdditionalAttributes().get(this.whenChangedAttribute);
      if (!whenChangedAtrs.isEmpty()) {
        return whenChangedAtrs.get(0);
      }
    }
    return null;
  }

  /**
   * Checks only that the key is present, not that it has a value.
   */
  private boolean hasWhenChangedAttribute(LdapObject ldapObject) {
    return StringUtils.isNotBlank(this.whenChangedAttribute) && ldapObject.getAdditionalAttributes().containsKey(this.whenChangedAttribute);
  }

  /**
   * Hook for subclasses; in this class it always throws, so index() reaches it only when a
   * whenChanged attribute is configured.
   */
  public void incrementalExport(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, String lastCookie) throws Exception {
    throw new NotImplementedException("Incremental updates are not supported for this LDAP connection");
  }

  /**
   * Returns this data source's newest when_changed_s value, or null when there are no matches or
   * the query fails.
   */
  private String getMostRecentChangedTimestamp(SolrClient solrClient) {
    SolrQuery query = new SolrQuery();
    String mostRecentChangeQuery = "(+when_changed_s:*) AND (_lw_data_source_s:" + this.datasourceId + ")";
    logger.info("Most recent Onprem active directory change query to solr: {}", mostRecentChangeQuery);
    query.set("q", mostRecentChangeQuery);
    query.set("rows", 1);
    // Sorting by the string field puts the newest value first only if the timestamps share a
    // fixed-width, most-significant-first format.
    query.setSort("when_changed_s", SolrQuery.ORDER.desc);
    try {
      QueryResponse qr = solrClient.query(this.solrCollection, query);
      if (qr.getResults().isEmpty()) {
        return null;
      } else {
        return (String) ((SolrDocument) qr.getResults().get(0)).getFieldValue("when_changed_s");
      }
    } catch (SolrServerException | IOException e) {
      logger.error("Solr may have died while getting last cookie.", e);
      return null;
    }
  }

  /**
   * Streams users and then groups through the exporter's callbacks; each callback increments a
   * counter in exportStats and indexes the object under the matching type. The skip flags drop
   * either pass.
   */
  private void fullExport(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, boolean skipUsers, boolean skipGroups) throws Exception {
    logger.info("Starting full export");
    if (!skipUsers) {
      ldapExporter.exportUsers(ldapObject -> {
        logger.info("Indexing user {}: netbios={}, samAccountName={}", this.exportStats.inc("usersCreatedOrUpdated"), ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
        indexObject(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, LdapTypeEnum.USER, false);
      });

      logger.info("Done exporting users to solr");
    }

    if (!skipGroups) {
      ldapExporter.exportGroups(ldapObject -> {
        logger.info("Indexing group {}: netbios={}, samAccountName={}", this.exportStats.inc("groupsCreatedOrUpdated"), ldapObject.getLdapObjectIdentifier().getNetbiosDomain(), ldapObject.getLdapObjectIdentifier().getSamAccountName());
        indexObject(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, LdapTypeEnum.LDAP_GROUP, false);
      });

      logger.info("Done exporting groups to solr");
    }


  }

  /**
   * Synchronized because batch and batchIds are shared mutable state, and the flush-then-replace
   * step must not interleave with another add.
   */
  protected synchronized void addSolrDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, SolrInputDocument doc) throws IOException, SolrServerException {
    doc.setField("_lw_batch_id_s", this.currentBatchId);
    // The creation time is LocalDateTime.now(), in the JVM's local time zone, formatted with
    // SolrUtil's date format.
    doc.setField("_lw_created_dt", SolrUtil.SOLR_DATE_FORMAT.format(LocalDateTime.now()));
    doc.setField("_lw_data_source_type_s", "lucid.ldap/ldap-acls");
    SolrIndexerUtil.setJobField(doc, this.jobId);
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      // In same-core-same-field mode one source document can expand into several ACL documents.
      // The UPDATE_BATCH_SIZE threshold counts those generated documents.
      this.batch.addAll(aclDocumentGenerator.createAclDocuments(doc, "_lw_acl_ss"));
      this.batchIds.add((String) doc.getFieldValue("_lw_acl_ss"));
    } else {
      this.batch.add(doc);
      this.batchIds.add((String) doc.getFieldValue("id"));
    }

    // Checked after each add, so a batch can exceed 5000 when a single generated expansion pushes
    // it past the limit.
    if (this.batch.size() >= UPDATE_BATCH_SIZE) {
      submitBatch(solrClient);
      this.batch = Lists.newArrayList();
      this.batchIds = Lists.newArrayList();
    }

  }

  /**
   * Does not clear the buffer; addSolrDocument replaces it after a threshold flush, and index()
   * calls this once at the end of a run.
   */
  protected void submitBatch(SolrClient solrClient) throws SolrServerException, IOException {
    if (!this.batch.isEmpty()) {
      solrClient.add(this.solrCollection, this.batch, this.aclCommitAfter);
    }

  }

  /**
   * Incremental export is offered only when a whenChanged attribute is configured.
   */
  protected boolean supportsIncremental() {
    return StringUtils.isNotBlank(this.whenChangedAttribute);
  }

  /**
   * Applies the same routing as indexDnDocument: group-member values to inbound, memberof values
   * to outbound, and everything else as cleaned field names on solrDoc.
   */
  protected void indexAdditionalAttributes(Map<String, List<String>> additionalAttributes, SolrInputDocument solrDoc, Set<String> inbound, Set<String> outbound) {
    if (additionalAttributes != null) {
      for (Map.Entry<String, List<String>> entry : additionalAttributes.entrySet()) {
        if (this.groupMembersAttributes.contains(entry.getKey())) {
          inbound.addAll(entry.getValue());
        } else if (this.memberofAttributes.contains(entry.getKey())) {
          outbound.addAll(entry.getValue());
        } else {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }

  }
}
