/*
 * Turns Microsoft Graph user and group maps into Solr documents that link principal identifiers
 * through inbound_ss and outbound_ss sets, with the size of each set stored as a count. Most add
 * methods start from newSolrInputDoc, which copies the raw map, then set the type, data source and
 * batch fields and pass the document to addDocToBatch. That method appends the document to the
 * shared batch list or, in ldapExportMain's same-core-same-field mode, appends whatever
 * AclDocumentGenerator derives from it. setIdOrAclField picks the key field to match the same
 * mode. Group documents also get the job id, and getBatch hands out the live list.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapExportMain;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapTypeEnum;
import com.ixsadex.connector.plugins.ldapacls.exporter.SolrIndexerUtil;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureADDocumentCreator {

  private static final Logger logger = LoggerFactory.getLogger(AzureADDocumentCreator.class);

  /**
   * Holds the Graph id exactly as received, not lower-cased; AzureADSolrHelper deletes existing
   * documents by querying this same field name.
   */
  public static final String GRAPH_ID_FIELD = "original_ms_graph_id_s";
  public static final String AZURE_OBJECT_DATETIME_FIELD = "azure_object_index_utc_dt";
  public static final String AZURE_OBJECT_BOOLEAN_FIELD = "azure_object_b";

  public static final String ON_PREMISES_SECURITY_IDENTIFIER = "onPremisesSecurityIdentifier";
  private final String datasourceId;
  private final String jobId;
  private final String batchId;
  private final String dateTime;

  /**
   * Only grows inside this class; getBatch returns this list itself, so clearing it through that
   * reference empties it here too.
   */
  private final List<SolrInputDocument> batch = new ArrayList<>();
  /**
   * getOnPremId looks keys up with the already lower-cased domain name, so only lower-case keys
   * can match.
   */
  private final Map<String, String> onPremisesDomainMappings;

  private final AclDocumentGenerator aclDocumentGenerator;
  private final LdapExportMain ldapExportMain;

  public AzureADDocumentCreator(String jobId, String datasourceId, String batchId, String dateTime, Map<String, String> onPremisesDomainMappings, AclDocumentGenerator aclDocumentGenerator, LdapExportMain ldapExportMain) {
    this.datasourceId = datasourceId;
    this.jobId = jobId;
    this.batchId = batchId;
    this.dateTime = dateTime;
    this.onPremisesDomainMappings = onPremisesDomainMappings;
    this.aclDocumentGenerator = aclDocumentGenerator;
    this.ldapExportMain = ldapExportMain;
  }

  public List<SolrInputDocument> getBatch() {
    return batch;
  }

  /**
   * Creates the single all-users principal that the user, UPN, on-prem user and mail documents
   * list in outbound_ss. It does not use newSolrInputDoc, so it carries no Graph id, timestamp,
   * marker or batch id. Its counts are 0 outbound and 1 inbound.
   */
  public void addAllUsers() {
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.setField("_lw_data_source_s", "all users placeholder");
    solrDoc.setField("inbound_ss", Collections.singletonList("all-users"));
    solrDoc.setField("type_s", "all-users");
    solrDoc.setField("label_s", "All users access control document");

    Set<String> inbound = Collections.singleton("all-users");
    setIdOrAclField(solrDoc, "all-users");
    addDocToBatch(solrDoc, Collections.<String>emptySet(), inbound);
  }

  /**
   * Keys the document on the lower-cased Graph id and points it outward to the UPN, the on-prem id
   * and all-users. Example: id ABC, userPrincipalName A@B and no on-prem fields give id abc,
   * inbound [abc] and outbound [abc, a@b, all-users], so the counts are 1 inbound and 3 outbound.
   */
  public void addAzureUser(Map user) {
    String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
    String onPremId = getOnPremId(user);

    SolrInputDocument doc = newSolrInputDoc(user);

    String msGraphGroupIdLowerCased = StringUtils.lowerCase((String) user.get("id"));
    setIdOrAclField(doc, msGraphGroupIdLowerCased);

    doc.setField("_lw_data_source_s", datasourceId);
    doc.setField("type_s", LdapTypeEnum.AZURE_USER.toString());
    doc.setField("_lw_batch_id_s", batchId);

    // Linked sets keep insertion order and collapse duplicates, so an identifier that repeats the
    // id is stored and counted once.
    Set<String> inbound = Sets.newLinkedHashSet();
    inbound.add(msGraphGroupIdLowerCased);
    SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

    Set<String> outbound = new LinkedHashSet<String>();
    outbound.add(msGraphGroupIdLowerCased);
    if (StringUtils.isNotBlank(upn)) {
      outbound.add(upn);
    }
    if (StringUtils.isNotBlank(onPremId)) {
      outbound.add(onPremId);
    }
    outbound.add("all-users");
    SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

    addDocToBatch(doc, outbound, inbound);
  }

  /**
   * Skipped entirely when the group has no on-prem id (no SAM account name, or neither a domain nor
   * a NetBIOS name).
   */
  public void addOnPremGroup(Map group) {
    if (getOnPremId(group) != null) {
      String id = (String) group.get("id");
      String onPremId = getOnPremId(group);

      SolrInputDocument doc = newSolrInputDoc(group);
      // The on-prem id, not the Graph id, is the key of this document; the Graph id is kept
      // separately in group_id_s.
      setIdOrAclField(doc, onPremId);

      SolrIndexerUtil.setField(doc, "group_id_s", id);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_GROUP.toString());
      doc.setField("_lw_batch_id_s", batchId);

      Set<String> inbound = Sets.newLinkedHashSet();
      inbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = new LinkedHashSet<String>();
      outbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocWithJobIdToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Builds the id as name, backslash, SAM name from lower-cased parts, preferring the NetBIOS name
   * and falling back to the mapped domain name. It returns null when the SAM name is blank or both
   * naming parts are blank. Example: SAM svc, domain Corp.Local, no NetBIOS and a mapping from
   * corp.local to CORP give CORP\svc, because the mapped value is not lower-cased. With NetBIOS X
   * present the mapping has no effect and the result is x\svc.
   */
  private String getOnPremId(Map userOrGroupObj) {
    String onPremisesSamAccountName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesSamAccountName"));
    String onPremisesDomainName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesDomainName"));
    String onPremisesNetBiosName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesNetBiosName"));

    String onPremId = null;
    if (!StringUtils.isBlank(onPremisesSamAccountName) && ((!StringUtils.isBlank(onPremisesDomainName)) || !StringUtils.isBlank(onPremisesNetBiosName))) {
      //replace domain name with the defined mapping
      if (this.onPremisesDomainMappings.containsKey(onPremisesDomainName)) {
        onPremisesDomainName = this.onPremisesDomainMappings.get(onPremisesDomainName);
      }

      onPremId = (String) StringUtils.defaultIfBlank(onPremisesNetBiosName, onPremisesDomainName) + "\\" + onPremisesSamAccountName;
    }
    return onPremId;
  }

  /**
   * Links a group's on-prem SID to its Graph id and on-prem id in one document keyed by the
   * lower-cased SID. The key always goes to id, bypassing setIdOrAclField. A group without a SID
   * adds nothing.
   */
  public void addSidGroup(Map group) throws IOException {
    String onPremSid = StringUtils.lowerCase((String) group.get(ON_PREMISES_SECURITY_IDENTIFIER));
    //create a group_id_s->onprem_id_s doc
    if (StringUtils.isNotBlank(onPremSid)) {
      String id = (String) group.get("id");
      String onPremId = getOnPremId(group);

      SolrInputDocument doc = newSolrInputDoc(group);
      SolrIndexerUtil.setField(doc, "id", onPremSid);
      //onprem_id_s can be null
      SolrIndexerUtil.setField(doc, "onprem_id_s", onPremId);
      SolrIndexerUtil.setField(doc, "group_id_s", id);

      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_GROUP_SID.toString());
      doc.setField("_lw_batch_id_s", batchId);

      Set<String> inbound = Sets.newLinkedHashSet();
      inbound.add(onPremSid);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = new LinkedHashSet<String>();
      outbound.add(onPremSid);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocWithJobIdToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Keys the group on its lower-cased Graph id, written straight to id in either mode. Each
   * alternate identifier (SID, UPN, on-prem id) goes into both sets, while members go into inbound
   * only. Example: id G1, SID S-1, members u1 and u2 and no UPN or on-prem fields give outbound
   * [g1, s-1] and inbound [g1, s-1, u1, u2], so the counts are 2 outbound and 4 inbound.
   * groupMembers must be non-null, since addAll throws on null.
   */
  public void addAzureGroup(Map group, Set<String> groupMembers) throws IOException {
    String id = (String) group.get("id");
    String onPremSid = StringUtils.lowerCase((String) group.get(ON_PREMISES_SECURITY_IDENTIFIER));
    String upn = StringUtils.lowerCase((String) group.get("userPrincipalName"));
    String onPremId = getOnPremId(group);

    SolrInputDocument doc = newSolrInputDoc(group);
    String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
    SolrIndexerUtil.setField(doc, "id", msGraphGroupIdLowerCased);

    doc.setField("_lw_data_source_s", datasourceId);
    doc.setField("type_s", LdapTypeEnum.AZURE_GROUP.toString());
    doc.setField("_lw_batch_id_s", batchId);

    Set<String> inbound = Sets.newLinkedHashSet();
    inbound.add(msGraphGroupIdLowerCased);

    Set<String> outbound = Sets.newLinkedHashSet();
    outbound.add(msGraphGroupIdLowerCased);
    if (StringUtils.isNotBlank(onPremSid)) {
      outbound.add(onPremSid);
      inbound.add(onPremSid);
    }
    if (StringUtils.isNotBlank(upn)) {
      outbound.add(upn);
      inbound.add(upn);
    }
    if (StringUtils.isNotBlank(onPremId)) {
      outbound.add(onPremId);
      inbound.add(onPremId);
    }
    SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

    // Members are added only after outbound_ss has been written, which keeps them out of the
    // outbound field and its count.
    inbound.addAll(groupMembers);
    SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

    addDocWithJobIdToBatch(doc, outbound, inbound);
  }

  /**
   * Keys the document on the lower-cased UPN, accepts the Graph id as an inbound alias, and points
   * outward to all-users and, when present, the on-prem id. A blank UPN only logs a warning, and
   * the document already built is discarded.
   */
  public void addUpnUser(Map user) {
    SolrInputDocument doc = newSolrInputDoc(user);

    String id = (String) user.get("id");

    if (StringUtils.isNotBlank((String) user.get("userPrincipalName"))) {
      String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
      String onPremId = getOnPremId(user);
      String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);

      setIdOrAclField(doc, upn);

      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_USER_UPN.toString());
      doc.setField("_lw_batch_id_s", batchId);

      if (StringUtils.isNotBlank((String) user.get("mail"))) {
        SolrIndexerUtil.setField(doc, "mail_s", (String) user.get("mail"));
      }

      if (StringUtils.isNotBlank((String) user.get("displayName"))) {
        doc.setField("displayName_s", user.get("displayName"));
      }
      if (StringUtils.isNotBlank((String) user.get("givenName"))) {
        doc.setField("givenName_s", user.get("givenName"));
      }

      Set<String> inbound = Sets.newLinkedHashSet();
      inbound.add(upn);
      inbound.add(msGraphGroupIdLowerCased);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = new LinkedHashSet<String>();
      outbound.add(upn);
      outbound.add("all-users");
      if (onPremId != null) {
        outbound.add(onPremId);
      }
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    } else {
      logger.warn("Not found 'userPrincipalName' in user, skipping processing. User: {}", user);
    }
  }

  /**
   * Keys the document on the on-prem id and links it outward to the lower-cased Graph id and
   * all-users. A user without an on-prem id produces nothing.
   */
  public void addOnPremUser(Map user) {
    String onPremId = getOnPremId(user);
    String id = (String) user.get("id");

    if (onPremId != null) {
      SolrInputDocument doc = newSolrInputDoc(user);
      String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
      setIdOrAclField(doc, onPremId);

      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_USER.toString());
      doc.setField("_lw_batch_id_s", batchId);

      Set<String> inbound = Sets.newLinkedHashSet();
      inbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = new LinkedHashSet<String>();
      outbound.add(onPremId);
      outbound.add(msGraphGroupIdLowerCased);
      outbound.add("all-users");

      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    }
  }

  //adds a document to resolve user emails
  public void addUserMail(Map user) {
    // Mail and UPN are both lower-cased before they are compared, so a mail that differs from the
    // UPN only in case counts as equal and gets no mail document. A null mail adds nothing.
    String mail = StringUtils.lowerCase((String) user.get("mail"));
    String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
    String id = (String) user.get("id");

    if (mail != null) {
      if (mail.equals(upn)) {
        logger.info("Not create azure-user-mail object for {} because the UPN is the same as the mail", upn);
      } else {
        SolrInputDocument doc = newSolrInputDoc(user);

        String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
        setIdOrAclField(doc, mail);

        doc.setField("_lw_data_source_s", datasourceId);
        doc.setField("type_s", LdapTypeEnum.AZURE_USER_MAIL.toString());
        doc.setField("_lw_batch_id_s", batchId);

        Set<String> inbound = Sets.newLinkedHashSet();
        inbound.add(mail);
        SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

        Set<String> outbound = new LinkedHashSet<String>();
        outbound.add(mail);
        outbound.add(msGraphGroupIdLowerCased);
        outbound.add("all-users");

        SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

        addDocToBatch(doc, outbound, inbound);
      }
    }
  }

  //Adding outbound_count_i/inbound_count_i fields
  private void addDocToBatch(SolrInputDocument doc, Set<String> outbound, Set<String> inbound) {
    doc.setField("outbound_count_i", outbound.size());
    doc.setField("inbound_count_i", inbound.size());

    // In same-core-same-field mode the generator's output takes the place of the document itself.
    // Any exception drops the document with only an error log, and later documents are still
    // batched.
    if (ldapExportMain.isSameCoreSameField()) {
      try {
        batch.addAll(aclDocumentGenerator.createAclDocuments(doc, "_lw_acl_ss"));
      } catch (Exception e) {
        logger.error("Error while processing document: {}", doc);
      }
    } else {
      batch.add(doc);
    }
  }

  /**
   * Only the group methods route through here, so only group, on-prem group and SID documents
   * carry the job field.
   */
  private void addDocWithJobIdToBatch(SolrInputDocument doc, Set<String> outbound, Set<String> inbound) {
    SolrIndexerUtil.setJobField(doc, this.jobId);
    addDocToBatch(doc, outbound, inbound);
  }

  /**
   * Copies each non-null entry except id as a string field named after its key, with spaces turned
   * into underscores and _s appended. For example, key "display Name" becomes display_Name_s, and
   * non-string values are stored through toString. The raw id goes to GRAPH_ID_FIELD instead, and
   * every document gets the shared timestamp and a true marker.
   */
  private SolrInputDocument newSolrInputDoc(Map obj) {
    SolrInputDocument doc = new SolrInputDocument();
    for (Object key : obj.keySet()) {
      if (obj.get(key) != null && !"id".equals(key)) {
        String fieldName = String.valueOf(key).replace(" ", "_");
        doc.setField(fieldName + "_s", obj.get(key).toString());
      }
    }
    SolrIndexerUtil.setField(doc, GRAPH_ID_FIELD, (String) obj.get("id"));
    doc.setField(AZURE_OBJECT_DATETIME_FIELD, this.dateTime);
    doc.setField(AZURE_OBJECT_BOOLEAN_FIELD, true);
    return doc;
  }

  /**
   * Same-core-same-field mode stores the identity as a one-element _lw_acl_ss list instead of in
   * id; addDocToBatch passes that same field name to the ACL generator.
   */
  private void setIdOrAclField(SolrInputDocument solrDoc, String id) {
    if (ldapExportMain.isSameCoreSameField()) {
      SolrIndexerUtil.setField(solrDoc, "_lw_acl_ss", Collections.singletonList(id));
    } else {
      SolrIndexerUtil.setField(solrDoc, "id", id);
    }
  }
}
