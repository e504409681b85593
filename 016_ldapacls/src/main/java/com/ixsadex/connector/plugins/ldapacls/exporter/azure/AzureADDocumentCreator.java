/*
 * Turns Microsoft Graph user and group maps into access-control documents, each a DataToEmit
 * carrying a field map plus inbound and outbound link lists. createUserDocs and createGroupDocs
 * always emit the primary Azure document first. Only when no login user principal is configured do
 * they add alias documents keyed by UPN, on-premises domain\account, mail or SID. Every document
 * starts from newDoc, which copies the source fields, stamps the shared run dateTime and the
 * lowercased Graph id. Aliases and the primary document point at each other by these lowercased
 * keys, and getOnPremId builds the domain\account key using the domain mappings loaded once in the
 * constructor.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.config.OnPremisesDomainMapping;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapTypeEnum;
import com.ixsadex.connector.plugins.ldapacls.fetcher.DataToEmit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureADDocumentCreator {
    
    private static final Logger logger = LoggerFactory.getLogger(AzureADDocumentCreator.class);
    
    private static final String GRAPH_ID_FIELD = "original_ms_graph_id_s";
    private static final String JOB_ID_FIELD = "_lw_job_id_s";
    private static final String AZURE_OBJECT_DATETIME_FIELD = "azure_object_index_utc_dt";
    private static final String AZURE_OBJECT_BOOLEAN_FIELD = "azure_object_b";
    private static final String ON_PREMISES_SECURITY_IDENTIFIER = "onPremisesSecurityIdentifier";
    private static final String USER_PRINCIPAL_NAME = "userPrincipalName";
    private static final String MAIL = "mail";
    private static final String TYPE_S = "type_s";
    
    /**
     * Keys and values are lowercased on insertion so getOnPremId, which lowercases the domain it
     * looks up, matches regardless of the configured case; the map is only read after
     * construction.
     */
    private final Map<String, String> onPremisesDomainMappings = Maps.newHashMap();
    private final boolean isAzureOnly;
    private final String dateTime;
    
    @Inject
    public AzureADDocumentCreator(final LdapAclsConfig config, @Named("dateTime") String dateTime) {
        Set<OnPremisesDomainMapping> mappings = config.properties().azureProperties().onPremisesDomainMappings();
        if (mappings != null && !mappings.isEmpty()) {
            // If two mappings lowercase to the same on-premises domain, the one put last replaces
            // the earlier one.
            mappings.forEach(m -> this.onPremisesDomainMappings.put(StringUtils.lowerCase(m.onPremisesDomainName()),
                    StringUtils.lowerCase(m.mapToDomainName())));
        }
        
        // A null, empty or whitespace-only login principal enables the alias documents in
        // createUserDocs and createGroupDocs; any other value limits output to the primary Azure
        // documents.
        this.isAzureOnly = StringUtils.isBlank(config.properties().loginUserPrincipal());
        this.dateTime = dateTime;
    }
    
    /**
     * Creates the doc for the all-users AclList.
     * @param jobRunId the job run id stored on the doc
     * @return DataToEmit for the all-users
     */
    public DataToEmit getAllUsersDoc(String jobRunId) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(TYPE_S, "all-users");
        fields.put("label_s", "All users access control document");
        fields.put(JOB_ID_FIELD, jobRunId);
        fields.put("id", "all-users");
        
        // The inbound list names this document's own id, and every user-side builder lists
        // "all-users" outbound, so all users link to this single document.
        return new DataToEmit((String) fields.get("id"), fields, List.of("all-users"), List.of());
    }
    
    public List<DataToEmit> createUserDocs(Map user, String jobId) {
        List<DataToEmit> docs = new ArrayList<>();
        docs.add(addAzureUser(user, jobId));
        
        if (!isAzureOnly) {
            return docs;
        }
        
        // A blank UPN skips only the UPN alias; the on-premises and mail aliases below are still
        // considered.
        if (StringUtils.isNotBlank((String) user.get(USER_PRINCIPAL_NAME))) {
            docs.add(addUpnUser(user, jobId));
        } else {
            logger.warn("Not found 'userPrincipalName' in user, skipping processing. User: {}", user);
        }
        // Null here means the account name is blank or both the domain and NetBIOS names are
        // blank.
        if (getOnPremId(user) != null) {
            docs.add(addOnPremUser(user, jobId));
        }
        // When the UPN is absent, equalsIgnoreCase(mail, null) is false, so a user with only a
        // mail still gets a mail document.
        if (user.get(MAIL) != null) {
            // This compares the values ignoring case, so a mail differing from the UPN only in
            // case gets no document of its own.
            if (StringUtils.equalsIgnoreCase((String) user.get(MAIL), (String) user.get(USER_PRINCIPAL_NAME))) {
                logger.info("Not create azure-user-mail object for {} because the UPN is the same as the mail", user.get(USER_PRINCIPAL_NAME));
            } else {
                docs.add(addUserMail(user, jobId));
            }
        }
        return docs;
    }
    
    /**
     * The members set feeds only the Azure group's inbound list; the on-premises and SID aliases
     * carry no links.
     */
    public List<DataToEmit> createGroupDocs(Map group, Set<String> members, String jobId) {
        List<DataToEmit> docs = new ArrayList<>();
        docs.add(addAzureGroup(group, members, jobId));
        
        if (!isAzureOnly) {
            return docs;
        }
        
        if (getOnPremId(group) != null) {
            docs.add(addOnPremGroup(group, jobId));
        }
        // The SID document does not depend on the on-premises id, so a group with a SID but no
        // account name gets one whose onprem_id_s is null.
        if (StringUtils.isNotBlank((String) group.get(ON_PREMISES_SECURITY_IDENTIFIER))) {
            docs.add(addSidGroup(group, jobId));
        }
        
        return docs;
    }
    
    public DataToEmit addAzureUser(Map user, String jobId) {
        
        final String upn = StringUtils.lowerCase((String) user.get(USER_PRINCIPAL_NAME));
        final String onPremId = getOnPremId(user);
        Map<String, Object> doc = newDoc(user);
        final String msGraphGroupIdLowerCased = StringUtils.lowerCase((String) user.get("id"));
        
        // setIdOrAclField stores the value unchanged, so the Graph id is lowercased first to match
        // the inbound and outbound entries the alias documents hold for it.
        setIdOrAclField(doc, msGraphGroupIdLowerCased);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_USER.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        
        if (StringUtils.isNotBlank(upn)) {
            outbound.add(upn);
        }
        if (StringUtils.isNotBlank(onPremId)) {
            outbound.add(onPremId);
        }
        outbound.add("all-users");
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    public DataToEmit addUpnUser(Map user, String jobId) {
        Map<String, Object> doc = newDoc(user);
        
        String id = (String) user.get("id");
        final String upn = StringUtils.lowerCase((String) user.get(USER_PRINCIPAL_NAME));
        final String onPremId = getOnPremId(user);
        final String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
        // The UPN document is keyed by the lowercased UPN and lists the Graph id inbound,
        // mirroring the UPN the Azure user lists outbound.
        setIdOrAclField(doc, upn);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_USER_UPN.toString());
        
        List<String> inbound = Lists.newArrayList();
        inbound.add(msGraphGroupIdLowerCased);
        
        List<String> outbound = Lists.newArrayList();
        // getOnPremId returns either null or a string whose account part is non-blank, so the null
        // test is enough here.
        if (onPremId != null) {
            outbound.add(onPremId);
        }
        outbound.add("all-users");
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    public DataToEmit addOnPremUser(Map user, String jobId) {
        final String onPremId = getOnPremId(user);
        String id = (String) user.get("id");
        
        Map<String, Object> doc = newDoc(user);
        final String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
        // getOnPremId already lowercases its result; createUserDocs only calls this when that
        // result is non-null, otherwise the id would be null.
        setIdOrAclField(doc, onPremId);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_ONPREM_USER.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        outbound.add(msGraphGroupIdLowerCased);
        outbound.add("all-users");
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    public DataToEmit addUserMail(Map user, String jobId) {
        final String mail = StringUtils.lowerCase((String) user.get(MAIL));
        String id = (String) user.get("id");
        Map<String, Object> doc = newDoc(user);
        final String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
        // The mail is lowercased above so the id matches other lowercased keys.
        setIdOrAclField(doc, mail);
        setField(doc, TYPE_S, LdapTypeEnum.AZURE_USER_MAIL.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        outbound.add(msGraphGroupIdLowerCased);
        outbound.add("all-users");
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    public DataToEmit addOnPremGroup(Map group, String jobId) {
        String id = (String) group.get("id");
        final String onPremId = getOnPremId(group);
        Map<String, Object> doc = newDoc(group);
        // The id is the domain\account key, while group_id_s keeps the lowercased Graph id; both
        // link lists stay empty, so both counts are 1.
        setIdOrAclField(doc, onPremId);
        setField(doc, "group_id_s", id);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_ONPREM_GROUP.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    /**
     * @param userOrGroupObj A User or group object.
     * @return <on_premises_domain>\\<user/group>, or null if the object has no on-premises account
     */
    private String getOnPremId(Map userOrGroupObj) {
        // Example: account "Jdoe", domain "Corp.Local", no NetBIOS, mapping corp.local to
        // corp.example gives "corp.example\jdoe"; with NetBIOS "CORP" the result is "corp\jdoe"
        // and the mapping has no effect.
        String onPremisesSamAccountName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesSamAccountName"));
        String onPremisesDomainName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesDomainName"));
        String onPremisesNetBiosName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesNetBiosName"));
        if (StringUtils.isBlank(onPremisesSamAccountName)
                || (StringUtils.isBlank(onPremisesDomainName) && StringUtils.isBlank(onPremisesNetBiosName))) {
            return null;
        }
        
        // The mapping applies only to the domain name; a non-blank NetBIOS name is used unchanged
        // and takes precedence.
        if (onPremisesDomainMappings.containsKey(onPremisesDomainName)) {
            onPremisesDomainName = onPremisesDomainMappings.get(onPremisesDomainName);
        }
        
        return StringUtils.defaultIfBlank(onPremisesNetBiosName, onPremisesDomainName) + "\\" + onPremisesSamAccountName;
    }
    
    public DataToEmit addSidGroup(Map group, String jobId) {
        final String onPremSid = StringUtils.lowerCase((String) group.get(ON_PREMISES_SECURITY_IDENTIFIER));
        final String id = (String) group.get("id");
        final String onPremId = getOnPremId(group);
        Map<String, Object> doc = newDoc(group);
        // setField lowercases again, so the SID id matches the lowercased SID that addAzureGroup
        // lists.
        setField(doc, "id", onPremSid);
        setField(doc, "onprem_id_s", onPremId);
        setField(doc, "group_id_s", id);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_ONPREM_GROUP_SID.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        
        addCommonFields(doc, outbound, inbound);
        
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    /**
     * Each alias key is added both inbound and outbound, then the members inbound. Example: SID
     * and on-premises id present with 3 members gives outbound 2 and inbound 5, stored as counts 3
     * and 6.
     */
    public DataToEmit addAzureGroup(Map group, Set<String> groupMembers, String jobId) {
        String id = (String) group.get("id");
        // The SID is lowercased here, matching the SID document id built by addSidGroup.
        final String onPremSid = StringUtils.lowerCase((String) group.get(ON_PREMISES_SECURITY_IDENTIFIER));
        final String upn = StringUtils.lowerCase((String) group.get(USER_PRINCIPAL_NAME));
        final String onPremId = getOnPremId(group);
        Map<String, Object> doc = newDoc(group);
        final String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
        
        setField(doc, "id", msGraphGroupIdLowerCased);
        doc.put(TYPE_S, LdapTypeEnum.AZURE_GROUP.toString());
        
        List<String> inbound = Lists.newArrayList();
        List<String> outbound = Lists.newArrayList();
        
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
        
        // groupMembers must be non-null; its entries are added unchanged, not lowercased.
        inbound.addAll(groupMembers);
        
        addCommonFields(doc, outbound, inbound);
        doc.put(JOB_ID_FIELD, jobId);
        
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }
    
    /**
     * Only the sizes are stored in the document; the lists themselves travel in the DataToEmit.
     * Callers ignore the returned map.
     */
    private Map<String, Object> addCommonFields(Map<String, Object> doc, List<String> outbound, List<String> inbound) {
        doc.put("outbound_count_i", outbound.size() + 1);// +1 because this is a document for the azure object itself.
        doc.put("inbound_count_i", inbound.size() + 1);// +1 because this is a document for the azure object itself.
        return doc;
    }
    
    /**
     * Puts all fields into the doc except the id because we want azure object id to be original_ms_graph_id_s instead of "id".
     */
    private Map<String, Object> newDoc(Map obj) {
        Map<String, Object> doc = new HashMap<>();
        // Example: key "display Name" with value 42 becomes field "display_Name_s" = "42"; null
        // values and the "id" key are skipped, and nested values are stored as their toString
        // text.
        obj.forEach((k, v) -> {
            if (v != null && !"id".equals(k)) {
                String fieldName = String.valueOf(k).replace(" ", "_");
                // we set _s string field types because we don't know before hand what a field is.
                doc.put(fieldName + "_s", v.toString());
            }
        });
        
        // Every document built by this instance gets the same dateTime, injected by name at
        // construction.
        doc.put(AZURE_OBJECT_DATETIME_FIELD, dateTime);
        
        // The Graph id is stored lowercased here; each builder sets the document "id" separately
        // afterwards.
        setField(doc, GRAPH_ID_FIELD, (String) obj.get("id"));
        
        doc.put(AZURE_OBJECT_BOOLEAN_FIELD, true);
        
        return doc;
    }
    
    /**
     * Add the id to the doc.
     */
    private void setIdOrAclField(final Map<String, Object> doc, String id) {
        // Unlike setField, the value is not lowercased, so callers pass it already lowercased.
        doc.put("id", id);
    }
    
    private void setField(final Map<String, Object> doc, String fieldName, String fieldValue) {
        // A null value stays null, so the field is still put with a null value.
        doc.put(fieldName, StringUtils.lowerCase(fieldValue));
    }
    
}
