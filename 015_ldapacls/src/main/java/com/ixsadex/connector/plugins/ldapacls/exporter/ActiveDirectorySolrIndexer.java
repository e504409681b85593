/*
 * Turns Active Directory users and groups into Solr ACL graph documents and keeps them current
 * from an LDAP change stream. indexObject writes several linked documents for one object, one per
 * identity form: DN, SID, lower-cased UPN, lower-cased "domain\sam" and mail. Each document lists
 * the identities that point to it in inbound_ss and the identities it points to in outbound_ss.
 * incrementalExport reads changes from the LdapExporter. Updates go to indexObject. Deletes go to
 * delete, which looks up the object's DN by its domain\sam key and queues the id of every document
 * of this datasource with that DN into the inherited deleteBatch. The exportStats counters are
 * shared by the update and delete paths.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.LdapChange;
import com.ixsadex.connector.plugins.ldapacls.LdapChangeType;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.LdapObjectIdentifier;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active Directory variant of the LDAP indexer. Every identity key it builds is lower-cased, and
 * the domain\sam key is the common value that ties an object's documents together.
 */
public class ActiveDirectorySolrIndexer extends LdapSolrIndexer {
  private static final Logger logger = LoggerFactory.getLogger(ActiveDirectorySolrIndexer.class);
  /**
   * Key into the object's additional attributes. Only the first value under it is used as the mail
   * identity.
   */
  private static final String MAIL = "mail";
  /**
   * When false, users get no domain\sam document and no mail document. Groups always get their
   * domain\sam document.
   */
  private final boolean indexSamaccountname;
  /**
   * When false, no separate UPN document is written for users. The UPN is still stored as a field
   * on the DN and user documents.
   */
  private final boolean indexUpn;

  public ActiveDirectorySolrIndexer(String base,
                                    SolrClient solrClient,
                                    String solrCollection,
                                    boolean clean,
                                    String lastUpdatedOverride,
                                    String datasourceId,
                                    int aclCommitAfter,
                                    boolean indexSamaccountname,
                                    boolean indexUpn,
                                    List<String> additionalAttributes,
                                    List<String> groupMembersAttributes,
                                    List<String> memberofAttributes,
                                    ExportStats exportStats,
                                    String jobId) {
    super(base, solrClient, solrCollection, clean, lastUpdatedOverride, datasourceId, aclCommitAfter, null, null, additionalAttributes, groupMembersAttributes, memberofAttributes, exportStats, jobId);
    this.indexSamaccountname = indexSamaccountname;
    this.indexUpn = indexUpn;
    // exportStats is the inherited field that handleUpdate and handleDelete count on.
    this.exportStats = exportStats;
  }

  /**
   * For a user with both flags on, this writes the DN document, the SID document if a SID is
   * present, the UPN document if a UPN is present, the domain\sam document and possibly the mail
   * document. For a group it writes the DN and SID documents and the domain\sam document. Each
   * write fails independently: errors are logged and the next document is still attempted.
   */
  @Override
  protected void indexObject(LdapExporter ldapExporter,
                             SolrClient solrClient,
                             AclDocumentGenerator aclDocumentGenerator,
                             LdapObject ldapObject,
                             LdapTypeEnum type,
                             boolean isUpdate) {
    String netbiosDomain = ldapObject.getLdapObjectIdentifier().getNetbiosDomain();
    // The netbios domain is part of every key, so a blank one stops the object before any document
    // is written. The exception propagates to the caller.
    if (StringUtils.isBlank(netbiosDomain)) {
      throw new RuntimeException("Netbios domain is blank for " + ldapObject);
    }
    // Example: domain "CORP" and sam "JSmith" give "corp\jsmith".
    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, ldapObject.getLdapObjectIdentifier().getSamAccountName());
    // Null membership lists become empty sets, so later code can copy, add to and size them
    // without null checks.
    Set<String> memberOf = ldapObject.getMemberOf() != null ? Sets.newHashSet(ldapObject.getMemberOf()) : Sets.newHashSet();
    Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();
    String dn = ldapObject.getLdapObjectIdentifier().getDn();

    if (isUpdate) {
      // At info level only the set sizes are logged, which keeps the line short for groups with
      // large memberships.
      if (logger.isDebugEnabled()) {
        logger.debug("Changing ldapObject={}, type={}, samAccountName={}, memberOf={}, members={}, dn={}", ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn);
      } else {
        logger.info("Changing ldapObject={}, type={}, samAccountName={}, memberOfSize={}, membersSize={}, dn={}", ldapObject, type, formattedNetbiosSamAccountName, memberOf.size(), members.size(), dn);
      }
    }
    String upn = ldapObject.getLdapObjectIdentifier().getUpn();
    indexDnDocument(ldapExporter, solrClient, aclDocumentGenerator, type, formattedNetbiosSamAccountName, dn, upn);
    indexSidDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, type, formattedNetbiosSamAccountName, dn);
    // The UPN document needs all three conditions: a user, the indexUpn flag, and a non-blank UPN.
    if (LdapTypeEnum.USER.equals(type) && indexUpn && StringUtils.isNotBlank(upn)) {
      indexUpnDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, formattedNetbiosSamAccountName, members, dn);
    }
    // Only users pass through the indexSamaccountname check. Groups reach the else branch and
    // always get their domain\sam document, but never a mail document.
    if (LdapTypeEnum.USER.equals(type) && indexSamaccountname) {
      indexUserDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn, ldapObject.getAdditionalAttributes());
      indexMailDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, formattedNetbiosSamAccountName, memberOf, members, dn, ldapObject.getAdditionalAttributes());
    } else if (LdapTypeEnum.LDAP_GROUP.equals(type)) {
      indexUserDocument(ldapExporter, solrClient, aclDocumentGenerator, ldapObject, type, formattedNetbiosSamAccountName, memberOf, members, dn, ldapObject.getAdditionalAttributes());
    }
  }

  /**
   * Builds the domain\sam document for a user or group and sends it through the inherited
   * addSolrDocument.
   */
  @Override
  public void indexUserDocument(LdapExporter ldapExporter,
                                SolrClient solrClient,
                                AclDocumentGenerator aclDocumentGenerator,
                                LdapObject ldapObject,
                                LdapTypeEnum type,
                                String formattedNetbiosSamAccountName,
                                Set<String> memberOf,
                                Set<String> members,
                                String dn,
                                Map<String, List<String>> additionalAttributes) {
    SolrInputDocument solrDoc = new SolrInputDocument();

    // In same-core-same-field mode the identity goes into the multi-valued _lw_acl_ss field.
    // Otherwise it becomes the document id. The UPN, SID, DN and mail documents all use the same
    // switch.
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      SolrIndexerUtil.setField(solrDoc,  "_lw_acl_ss", Collections.singletonList(formattedNetbiosSamAccountName));
    } else {
      SolrIndexerUtil.setField(solrDoc,  "id", formattedNetbiosSamAccountName);
    }

    if (StringUtils.isNotBlank(dn)) {
      SolrIndexerUtil.setField(solrDoc,  "dn_s", dn);
    }
    SolrIndexerUtil.setField(solrDoc, "sam_s", formattedNetbiosSamAccountName);
    SolrIndexerUtil.setField(solrDoc, "base_s", base);
    solrDoc.setField("_lw_data_source_s", datasourceId);
    solrDoc.setField("type_s", type.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
      // whenChanged is parsed with the LDAP timestamp formatter and read as UTC. This parse is
      // outside the try, so a malformed value propagates out of the method.
      LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
      solrDoc.setField("when_changed_dt", Date.from(ldt.toInstant(ZoneOffset.UTC)));
    }

    // Each additional attribute with a non-null value list is copied under the name returned by
    // cleanFieldName. Entries whose value is null are skipped.
    if (additionalAttributes != null) {
      for(Iterator attrsIter = additionalAttributes.entrySet().iterator(); attrsIter.hasNext();) {
        Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) attrsIter.next();
        if (entry.getValue() != null) {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }

    // inbound holds the members plus the object's own key. Example: group "corp\admins" with
    // members {m1, m2} gives inbound {m1, m2, corp\admins} and inbound_count_i 3.
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(formattedNetbiosSamAccountName);
    inbound.addAll(members);
    // The UPN is lower-cased before it is stored. For groups the UPN is also added as an inbound
    // identity.
    String upn = StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn());
    if (StringUtils.isNotBlank(upn)) {
      SolrIndexerUtil.setField(solrDoc, "upn_s", upn);
      if (type == LdapTypeEnum.LDAP_GROUP) {
        inbound.add(upn);
      }
    }
    if (StringUtils.isNotBlank(ldapObject.getSid())) {
      SolrIndexerUtil.setField(solrDoc, "sid_s", ldapObject.getSid());
    }
    SolrIndexerUtil.setField(solrDoc, "inbound_ss", inbound);

    // outbound holds the object's own key. Users also get the shared "all-users" value, so a user
    // has outbound_count_i 2 and a group has 1.
    Set<String> outbound = Sets.newHashSet(formattedNetbiosSamAccountName);

    if (LdapTypeEnum.USER.equals(type))  {
      outbound.add("all-users");
    }

    SolrIndexerUtil.setField(solrDoc, "outbound_ss", outbound);
    solrDoc.setField("outbound_count_i", outbound.size());
    solrDoc.setField("inbound_count_i", inbound.size());

    // A failed write is only logged. The other documents for this object are still indexed.
    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Writes a document keyed by the user's first mail value that points to the user's domain\sam
   * identity. It is called only for users when indexSamaccountname is on.
   */
  private void indexMailDocument(LdapExporter ldapExporter,
                                 SolrClient solrClient,
                                 AclDocumentGenerator aclDocumentGenerator,
                                 LdapObject ldapObject,
                                 String formattedNetbiosSamAccountName,
                                 Set<String> memberOf,
                                 Set<String> members,
                                 String dn,
                                 Map<String, List<String>> additionalAttributes) {
    // The mail list is read from the object's own additional attributes. A missing or empty list
    // means no document.
    List<String> mailAttrs = ldapObject.getAdditionalAttributes().get(MAIL);
    if (mailAttrs == null || mailAttrs.isEmpty())
      return;

    String upn = StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn());
    // Both values are lower-cased before comparing, so a mail that differs from the UPN only in
    // letter case is treated as the same and skipped.
    String mail = StringUtils.lowerCase(mailAttrs.get(0));
    if (StringUtils.equals(mail, upn)) {
      logger.info("Not indexing user-mail {} because the mail is the same as the userPrincipalName", mail);
      return;
    }

    SolrInputDocument solrDoc = new SolrInputDocument();

    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      SolrIndexerUtil.setField(solrDoc, "_lw_acl_ss", Collections.singletonList(mail));
    } else {
      SolrIndexerUtil.setField(solrDoc, "id", mail);
    }
    if (StringUtils.isNotBlank(dn)) {
      SolrIndexerUtil.setField(solrDoc, "dn_s", dn);
    }
    SolrIndexerUtil.setField(solrDoc, "sam_s", formattedNetbiosSamAccountName);
    SolrIndexerUtil.setField(solrDoc, "base_s", base);
    solrDoc.setField("_lw_data_source_s", datasourceId);
    // The type is the fixed USER_MAIL value rather than the object's type.
    solrDoc.setField("type_s", LdapTypeEnum.USER_MAIL.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
      LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
      solrDoc.setField("when_changed_dt", Date.from(ldt.toInstant(ZoneOffset.UTC)));
    }

    if (additionalAttributes != null) {
      for(Iterator attrsIter = additionalAttributes.entrySet().iterator(); attrsIter.hasNext();) {
        Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) attrsIter.next();
        if (entry.getValue() != null) {
          solrDoc.setField(cleanFieldName(entry), entry.getValue());
        }
      }
    }

    // inbound is the members plus the mail key.
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(mail);
    if (members != null) {
      inbound.addAll(members);
    }
    solrDoc.setField("inbound_ss", inbound);
    if (StringUtils.isNotBlank(ldapObject.getSid())) {
      SolrIndexerUtil.setField(solrDoc, "sid_s", ldapObject.getSid());
    }
    SolrIndexerUtil.setField(solrDoc, "inbound_ss", inbound);

    // outbound is only the domain\sam key, which links the mail identity to the user, so
    // outbound_count_i is always 1.
    Set<String> outbound = Sets.newHashSet(formattedNetbiosSamAccountName);
    SolrIndexerUtil.setField(solrDoc, "outbound_ss", outbound);
    solrDoc.setField("outbound_count_i", outbound.size());
    solrDoc.setField("inbound_count_i", inbound.size());

    indexAdditionalAttributes(additionalAttributes, solrDoc, Collections.emptySet(), Collections.emptySet());

    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Writes the SID document only when the object has a non-blank SID. It links the SID to the
   * domain\sam key and, for groups, also to the DN.
   */
  private void indexSidDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn) {
    String sid = ldapObject.getSid();
    if (StringUtils.isNotBlank(sid)) {
      SolrInputDocument solrDoc = new SolrInputDocument();
      if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
        SolrIndexerUtil.setField(solrDoc, "_lw_acl_ss", Collections.singletonList(sid));
      } else {
        SolrIndexerUtil.setField(solrDoc, "id", sid);
      }
      solrDoc.setField("_lw_data_source_s", datasourceId);
      SolrIndexerUtil.setField(solrDoc, "dn_s", dn);
      SolrIndexerUtil.setField(solrDoc, "sam_s", formattedNetbiosSamAccountName);
      SolrIndexerUtil.setField(solrDoc, "base_s", base);
      // The type string is the object's type followed by "-sid".
      solrDoc.setField("type_s", type + "-sid");
      // inbound is {sid, domain\sam}, with the DN added for groups. outbound is just {sid}.
      Set<String> inbound = Sets.newHashSet(sid, formattedNetbiosSamAccountName);
      if (type == LdapTypeEnum.LDAP_GROUP) {
        inbound.add(dn);
      }
      SolrIndexerUtil.setField(solrDoc, "inbound_ss", inbound);
      SolrIndexerUtil.setField(solrDoc, "outbound_ss", Sets.newHashSet(sid));
      try {
        addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
      } catch (Exception e) {
        logger.error("Couldn't index to solr", e);
      }
    }
  }

  /**
   * Written for every object, without a blank check on the DN. inbound is {dn, domain\sam} and
   * outbound is {dn}, so the DN is the key that delete later matches on.
   */
  private void indexDnDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapTypeEnum type, String formattedNetbiosSamAccountName, String dn, String upn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      SolrIndexerUtil.setField(solrDoc, "_lw_acl_ss", Collections.singletonList(dn));
    } else {
      SolrIndexerUtil.setField(solrDoc, "id", dn);
    }
    solrDoc.setField("_lw_data_source_s", datasourceId);
    SolrIndexerUtil.setField(solrDoc, "dn_s", dn);
    SolrIndexerUtil.setField(solrDoc, "sam_s", formattedNetbiosSamAccountName);
    // upn_s here holds the UPN with its original case, unlike the lower-cased value on the user
    // and UPN documents.
    if (StringUtils.isNotBlank(upn)) {
      SolrIndexerUtil.setField(solrDoc, "upn_s", upn);
    }
    SolrIndexerUtil.setField(solrDoc, "base_s", base);
    solrDoc.setField("type_s", type + "-dn");
    SolrIndexerUtil.setField(solrDoc, "inbound_ss", Sets.newHashSet(dn, formattedNetbiosSamAccountName));
    SolrIndexerUtil.setField(solrDoc, "outbound_ss", Sets.newHashSet(dn));
    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Writes the user's UPN document, keyed by the lower-cased UPN.
   */
  private void indexUpnDocument(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapObject ldapObject, String formattedNetbiosSamAccountName, Set<String> members, String dn) {
    SolrInputDocument solrDoc = new SolrInputDocument();
    String formattedUpn = StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn());
    if (ldapExporter.getLdapExportMain().isSameCoreSameField()) {
      SolrIndexerUtil.setField(solrDoc, "_lw_acl_ss", Collections.singletonList(formattedUpn));
    } else {
      SolrIndexerUtil.setField(solrDoc, "id", formattedUpn);
    }
    solrDoc.setField("_lw_data_source_s", datasourceId);
    if (StringUtils.isNotBlank(dn)) {
      SolrIndexerUtil.setField(solrDoc, "dn_s", dn);
    }
    SolrIndexerUtil.setField(solrDoc, "base_s", base);
    solrDoc.setField("type_s", LdapTypeEnum.USER_UPN.toString());
    if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
      solrDoc.setField("when_changed_s", ldapObject.getWhenChanged());
      LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
      solrDoc.setField("when_changed_dt", Date.from(ldt.toInstant(ZoneOffset.UTC)));
    }
    if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
      // The caller already requires a non-blank UPN, so this field is set on every UPN document
      // indexObject writes.
      SolrIndexerUtil.setField(solrDoc, "netbios_samaccount_s", formattedNetbiosSamAccountName);
    }
    // inbound is the members plus the lower-cased UPN.
    Set<String> inbound = Sets.newHashSet(members);
    inbound.add(formattedUpn);
    inbound.addAll(members);
    SolrIndexerUtil.setField(solrDoc, "inbound_ss", inbound);
    // outbound is {upn, domain\sam, "all-users"}, so outbound_count_i is 3 unless two of these
    // values are equal.
    Set<String> outbound = Sets.newHashSet(formattedUpn);
    outbound.add(formattedNetbiosSamAccountName);
    outbound.add("all-users");
    SolrIndexerUtil.setField(solrDoc, "outbound_ss", outbound);
    solrDoc.setField("outbound_count_i", outbound.size());
    solrDoc.setField("inbound_count_i", inbound.size());
    try {
      addSolrDocument(ldapExporter, solrClient, aclDocumentGenerator, solrDoc);
    } catch (Exception e) {
      logger.error("Couldn't index to solr", e);
    }
  }

  /**
   * Lower-cases both parts and joins them with one backslash. Because StringUtils.lowerCase
   * returns null for null, a null part is printed as "null" by String.format.
   */
  private String formatNetbiosDomainSamAccountName(String netbiosDomain, String samAccountName) {
    return String.format("%s\\%s", StringUtils.lowerCase(netbiosDomain), StringUtils.lowerCase(samAccountName));
  }

  /**
   * Looks up the dn_s value of a document whose sam_s equals the escaped domain\sam key. At most
   * one row is fetched, so if several match, the first returned wins. No hit gives null. A Solr or
   * I/O error is rethrown as a RuntimeException.
   */
  private String getDnFromNetbiosDomainSamAccountName(SolrClient solrClient, String solrCollection, String netbiosDomain, String samAccountName) {
    String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, samAccountName);

    SolrQuery query = new SolrQuery();
    query.set("fl", new String[]{"dn_s"});
    query.set("q", new String[]{"sam_s:" + ClientUtils.escapeQueryChars(formattedNetbiosSamAccountName)});
    query.set("rows", 1);

    try {
      QueryResponse qr = solrClient.query(solrCollection, query);

      if (qr.getResults().isEmpty()) {
        return null;
      }
      return (String)((SolrDocument)qr.getResults().get(0)).getFieldValue("dn_s");

    } catch (SolrServerException | IOException e) {
      logger.error("Solr may have died.", e);
      throw new RuntimeException("Couldn't read the DN from solr", e);
    }
  }

  /**
   * Finds every document of this datasource whose dn_s matches the object's DN and queues their
   * ids for deletion in the inherited deleteBatch.
   */
  private void delete(SolrClient solrClient, LdapObjectIdentifier ldapObjectIdentifier) {
    String netbiosDomain = ldapObjectIdentifier.getNetbiosDomain();
    String samAccountName = ldapObjectIdentifier.getSamAccountName();
    // The DN is read back from a document whose sam_s is the domain\sam key. Every document this
    // class writes for the object carries that DN in dn_s. If no DN is found, because the object
    // was never indexed, nothing is deleted; a Solr failure is thrown.
    String dn = getDnFromNetbiosDomainSamAccountName(solrClient, solrCollection, netbiosDomain, samAccountName);
    if (StringUtils.isBlank(dn)) {
      logger.warn("Got a delete from active directory for netbiosDomain={}, samAccountName={} but the user was not in the solr index.", netbiosDomain, samAccountName);
      return;
    }

    try {
      // The query is limited to this datasource, so documents with the same DN from other
      // datasources are not touched.
      StringBuilder deleteQuery = new StringBuilder();
      deleteQuery
          .append("_lw_data_source_s:").append(datasourceId)
          .append(" AND dn_s:").append(ClientUtils.escapeQueryChars(dn));

      logger.info("Delete query {}", deleteQuery);

      SolrQuery query = new SolrQuery();
      query.setQuery(deleteQuery.toString());
      // Pages hold 5000 rows and only id is fetched. Solr cursor paging requires a sort that
      // includes the unique key, which the ascending sort on id provides.
      query.setRows(5000);
      query.setFields("id");
      query.setSort("id", SolrQuery.ORDER.asc);

      // Page through all documents for this DN with a cursor until it stops advancing
      String cursorMark = "*";
      boolean done = false;
      while (!done) {
        query.set("cursorMark", new String[]{cursorMark});

        QueryResponse qr = solrClient.query(solrCollection, query);
        for (SolrDocument doc : qr.getResults()) {
          String idToDelete = (String)doc.getFirstValue("id");
          logger.info("Issuing a delete for acl records from DN={}, id={}", dn, idToDelete);
          // A batch is submitted as soon as it holds more than 500 ids, that is at 501. Ids below
          // that threshold stay in deleteBatch when this method returns.
          deleteBatch.add(idToDelete);
          if (deleteBatch.size() > 500) {
            submitDeleteBatch(solrClient);
          }
        }
        String nextCursorMark = qr.getNextCursorMark();
        // Solr returns the same cursor mark once no results are left, which ends the loop.
        if (cursorMark.equals(nextCursorMark)) {
          done = true;
        }
        cursorMark = nextCursorMark;
      }
    } catch (Exception e) {
      // Any failure while paging or submitting becomes a RuntimeException, stopping the change
      // being processed.
      logger.error("Couldn't index to solr", e);
      throw new RuntimeException("Couldn't delete from solr", e);
    }

  }

  /**
   * Each change is classed as a group when its object classes contain "group", and as a user
   * otherwise. Changes that are neither UPDATE nor DELETE are ignored.
   */
  @Override
  public void incrementalExport(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, String lastCookie) throws Exception {
    logger.info("Starting incremental export");

    ldapExporter.exportChanges(lastCookie, ldapChange -> {
      logger.trace(ldapChange.toString());
      boolean isGroup = ldapChange.getLdapObject().getObjectClasses().contains("group");
      LdapTypeEnum type = isGroup ? LdapTypeEnum.LDAP_GROUP : LdapTypeEnum.USER;

      if (ldapChange.getLdapChangeType().equals(LdapChangeType.UPDATE)) {
        handleUpdate(ldapExporter, solrClient, aclDocumentGenerator, ldapChange, isGroup, type);
      } else if (ldapChange.getLdapChangeType().equals(LdapChangeType.DELETE)) {
        handleDelete(ldapExporter, solrClient, aclDocumentGenerator, ldapChange, isGroup);
      }
    });
  }

  /**
   * Counts deletes per kind, logging every 1000th count, then removes the object's documents by
   * DN.
   */
  private void handleDelete(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapChange ldapChange, boolean isGroup) {
    if (isGroup) {
      // inc returns the new count, so the log fires at 1000, 2000 and so on.
      long ct = exportStats.inc("groupsDeleted");
      if (ct % 1000 == 0) {
        logger.info("Group delete counter: {}", ct);
      }
    } else {
      long ct = exportStats.inc("usersDeleted");
      if (ct % 1000 == 0) {
        logger.info("User delete counter: {}", ct);
      }
    }

    delete(solrClient, ldapChange.getLdapObject().getLdapObjectIdentifier());
  }

  /**
   * Counts creates and updates per kind, logging every 1000th count, then reindexes the object
   * with isUpdate set so that the change is logged.
   */
  private void handleUpdate(LdapExporter ldapExporter, SolrClient solrClient, AclDocumentGenerator aclDocumentGenerator, LdapChange ldapChange, boolean isGroup, LdapTypeEnum type) {
    if (isGroup) {
      long ct = exportStats.inc("groupsCreatedOrUpdated");
      if (ct % 1000 == 0) {
        logger.info("Group created/updated counter: {}", ct);
      }
    } else {
      long ct = exportStats.inc("usersCreatedOrUpdated");
      if (ct % 1000 == 0) {
        logger.info("User created/updated counter: {}", ct);
      }
    }

    indexObject(ldapExporter, solrClient, aclDocumentGenerator, ldapChange.getLdapObject(), type, true);
  }

  /**
   * Reports that this indexer can run incremental exports through incrementalExport.
   */
  @Override
  protected boolean supportsIncremental() {
    return true;
  }
}
