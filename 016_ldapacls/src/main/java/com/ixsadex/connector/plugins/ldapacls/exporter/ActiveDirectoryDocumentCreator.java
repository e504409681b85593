/*
 * Turns one directory user or group into a set of linked documents, each with an id, a field map
 * and inbound and outbound id lists. getDocs first derives a lowercase domain\sam key. It then
 * builds, in order, a DN document, an optional SID document, an optional UPN document for users,
 * the main document keyed by domain\sam and, for users, an optional mail document. Identity fields
 * go through setField, which lowercases them so ids match across documents. The base DN is read
 * from config at construction and shared by the builders. getAllUsersDoc supplies the all-users
 * target that user documents point to.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.LdapObject;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.DataToEmit;
import com.ixsadex.connector.plugins.ldapacls.util.LdapUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDirectoryDocumentCreator {
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryDocumentCreator.class);

    private static final String MAIL = "mail";
    private static final String BASE_S = "base_s";
    private static final String TYPE_S = "type_s";
    private static final String OUTBOUND_COUNT_I = "outbound_count_i";
    private static final String INBOUND_COUNT_I = "inbound_count_i";
    private static final String DN_S = "dn_s";
    private static final String SAM_S = "sam_s";
    public static final String ID = "id";
    private static final String WHEN_CHANGED_S = "when_changed_s";
    private static final String WHEN_CHANGED_DT = "when_changed_dt";
    private static final String UPN_S = "upn_s";
    /**
     * The configured base DN, lowercased by setField when it is written to base_s on every
     * document except the all-users one.
     */
    private final String base;
    /**
     * Id of the shared document that user and UPN documents list in their outbound links. The
     * all-users document lists it as its own inbound entry.
     */
    public static final String ALL_USERS = "all-users";

    @Inject
    public ActiveDirectoryDocumentCreator(LdapAclsConfig config) {
        // Read once at construction, so every document built by this instance carries the same
        // base value.
        base = config.properties().baseDn();
    }

    public List<DataToEmit> getUserDocs(LdapObject ldapObject, String runId) {
        return getDocs(ldapObject, LdapTypeEnum.USER, runId);
    }

    public List<DataToEmit> getGroupDocs(LdapObject ldapObject, String runId) {
        return getDocs(ldapObject, LdapTypeEnum.LDAP_GROUP, runId);
    }

    /**
     * Throws ActiveDirectoryException when the NetBIOS domain is null, empty or whitespace, before
     * any document is built. A user with a SID, a UPN and a distinct mail yields five documents:
     * DN, SID, UPN, main and mail. A group yields at most DN, SID and main.
     */
    public List<DataToEmit> getDocs(LdapObject ldapObject, LdapTypeEnum type, String runId) {
        List<DataToEmit> docs = new ArrayList<>();

        String upn = ldapObject.getLdapObjectIdentifier().getUpn();
        String netbiosDomain = ldapObject.getLdapObjectIdentifier().getNetbiosDomain();
        if (StringUtils.isBlank(netbiosDomain)) {
            throw new ActiveDirectoryException("Netbios domain is blank for " + ldapObject);
        }
        // Example: domain "EMEA" and sAMAccountName "JSmith" give "emea\jsmith", the key that the
        // other documents link to.
        String formattedNetbiosSamAccountName = formatNetbiosDomainSamAccountName(netbiosDomain, ldapObject.getLdapObjectIdentifier().getSamAccountName());
        String dn = ldapObject.getLdapObjectIdentifier().getDn();
        Map<String, List<String>> additionalAttributes = ldapObject.getAdditionalAttributes();
        // Copying into a set drops duplicate members, and a null member list becomes an empty set.
        // This lets the builders copy members without null checks.
        Set<String> members = ldapObject.getMembers() != null ? Sets.newHashSet(ldapObject.getMembers()) : Sets.newHashSet();

        // Add Main document DN
        docs.add(dnDocument(ldapObject, type, formattedNetbiosSamAccountName, dn, runId));

        // Add SID document
        if (StringUtils.isNotBlank(ldapObject.getSid())) {
            docs.add(sidDocument(ldapObject, type, formattedNetbiosSamAccountName, dn, runId));
        }

        // Add UPN document
        if (LdapTypeEnum.USER.equals(type) && StringUtils.isNotBlank(upn)) {
            docs.add(upnDocument(ldapObject, members, formattedNetbiosSamAccountName, dn, runId));
        }

        // Add user document
        docs.add(userDocument(ldapObject, type, formattedNetbiosSamAccountName, additionalAttributes, members, dn, runId));

        // Add user-mail document
        List<String> mailAttrs = ldapObject.getAdditionalAttributes().get(MAIL);
        if (mailAttrs == null || mailAttrs.isEmpty()) {
            return docs;
        }
        String mail = StringUtils.lowerCase(mailAttrs.get(0));

        // A mail equal to the lowercased UPN is skipped because the UPN document already uses that
        // value as its id. Groups never get a mail document.
        if (LdapTypeEnum.USER.equals(type) && StringUtils.equals(mail, StringUtils.lowerCase(upn))) {
            logger.info("Not indexing user-mail {} because the mail is the same as the userPrincipalName", mail);
        } else if (LdapTypeEnum.USER.equals(type)) {
            docs.add(mailDocument(ldapObject, formattedNetbiosSamAccountName, additionalAttributes, members, dn, mail, runId));
        }

        return docs;
    }

    /**
     * Builds the main document keyed by domain\sam. Inbound holds the members plus, for a group,
     * its lowercased UPN, and outbound holds all-users only for users. Counts are list size plus
     * one, so a user with two members gets inbound_count_i 3 and outbound_count_i 2.
     */
    public DataToEmit userDocument(LdapObject ldapObject, LdapTypeEnum type,
                                   String formattedNetbiosSamAccountName,
                                   Map<String, List<String>> additionalAttributes,
                                   Set<String> members, String dn, String runId) {

        Map<String, Object> doc = new HashMap<>();
        setField(doc, ID, formattedNetbiosSamAccountName);
        if (StringUtils.isNotBlank(dn)) {
            setField(doc, DN_S, dn);
        }
        setField(doc, SAM_S, formattedNetbiosSamAccountName);
        setField(doc, BASE_S, base);
        // The type and the when-changed string are put directly, so they keep their case, unlike
        // values written through setField.
        doc.put(TYPE_S, type.toString());
        if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
            doc.put(WHEN_CHANGED_S, ldapObject.getWhenChanged());
            // Parsed with the LDAP formatter and read as UTC. A value that does not match the
            // formatter throws DateTimeParseException, which ends document building for this
            // object.
            LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
            doc.put(WHEN_CHANGED_DT, Date.from(ldt.toInstant(ZoneOffset.UTC)));
        }

        // if attributes are found then copy them into the document
        if (additionalAttributes != null) {
            Iterator<Map.Entry<String, List<String>>> attrsIter = additionalAttributes.entrySet().iterator();
            while (attrsIter.hasNext()) {
                Map.Entry<String, List<String>> entry = attrsIter.next();
                if (entry.getValue() != null) {
                    // Values are copied as-is, without lowercasing. Every cleaned name ends in
                    // _ss, so it cannot overwrite the fixed _s, _i and _dt fields set here.
                    doc.put(cleanFieldName(entry), entry.getValue());
                }
            }
        }

        List<String> inbound = Lists.newArrayList(members);
        String upn = StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn());
        if (StringUtils.isNotBlank(upn)) {
            setField(doc, UPN_S, upn);
            if (type == LdapTypeEnum.LDAP_GROUP) {
                inbound.add(upn);
            }
        }
        if (StringUtils.isNotBlank(ldapObject.getSid())) {
            setField(doc, "sid_s", ldapObject.getSid());
        }
        List<String> outbound = Lists.newArrayList();

        if (LdapTypeEnum.USER.equals(type)) {
            outbound.add(ALL_USERS);
        }

        doc.put(OUTBOUND_COUNT_I, outbound.size() + 1);
        doc.put(INBOUND_COUNT_I, inbound.size() + 1);
        doc.put("_lw_job_id_s", runId);

        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }

    /**
     * Builds the mail document, keyed by the lowercased mail. Inbound holds the members and
     * outbound links only to the domain\sam key, so outbound_count_i is always 2.
     */
    public DataToEmit mailDocument(LdapObject ldapObject, String formattedNetbiosSamAccountName,
                                   Map<String, List<String>> additionalAttributes,
                                   Set<String> members, String dn, String mail, String runId) {
        Map<String, Object> doc = new HashMap<>();
        setField(doc, ID, mail);
        if (StringUtils.isNotBlank(dn)) {
            setField(doc, DN_S, dn);
        }
        setField(doc, SAM_S, formattedNetbiosSamAccountName);
        setField(doc, BASE_S, base);
        doc.put(TYPE_S, LdapTypeEnum.USER_MAIL.toString());
        if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
            doc.put(WHEN_CHANGED_S, ldapObject.getWhenChanged());
            LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
            doc.put(WHEN_CHANGED_DT, Date.from(ldt.toInstant(ZoneOffset.UTC)));
        }

        // if attributes are found then copy them into the document
        if (additionalAttributes != null) {
            Iterator<Map.Entry<String, List<String>>> attrsIter = additionalAttributes.entrySet().iterator();
            while (attrsIter.hasNext()) {
                Map.Entry<String, List<String>> entry = attrsIter.next();
                if (entry.getValue() != null) {
                    doc.put(cleanFieldName(entry), entry.getValue());
                }
            }
        }
        List<String> inbound = Lists.newArrayList();
        inbound.addAll(members);
        if (StringUtils.isNotBlank(ldapObject.getSid())) {
            setField(doc, "sid_s", ldapObject.getSid());
        }

        List<String> outbound = Lists.newArrayList(formattedNetbiosSamAccountName);

        doc.put(OUTBOUND_COUNT_I, outbound.size() + 1);
        doc.put(INBOUND_COUNT_I, inbound.size() + 1);
        doc.put("_lw_job_id_s", runId);

        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }

    /**
     * The SID document has no counts and no change date. Inbound links to domain\sam and, for a
     * group, to the DN exactly as given, not lowercased. The type is the enum string with -sid
     * appended.
     */
    public DataToEmit sidDocument(LdapObject ldapObject, LdapTypeEnum type, String formattedNetbiosSamAccountName,
                                  String dn, String runId) {
        Map<String, Object> doc = new HashMap<>();
        String sid = ldapObject.getSid();
        setField(doc, ID, sid);
        // Unlike the other builders, this sets dn_s without checking whether the DN is blank.
        setField(doc, DN_S, dn);
        setField(doc, SAM_S, formattedNetbiosSamAccountName);
        setField(doc, BASE_S, base);
        doc.put(TYPE_S, type + "-sid");
        List<String> inbound = Lists.newArrayList(formattedNetbiosSamAccountName);
        if (type == LdapTypeEnum.LDAP_GROUP) {
            inbound.add(dn);
        }
        List<String> outbund = Lists.newArrayList();

        doc.put("_lw_job_id_s", runId);

        return new DataToEmit((String) doc.get("id"), doc, inbound, outbund);
    }

    /**
     * Builds the UPN document, keyed by the lowercased UPN. Outbound links to domain\sam and to
     * all-users, so outbound_count_i is always 3, while inbound_count_i is the member count plus
     * one.
     */
    public DataToEmit upnDocument(LdapObject ldapObject, Set<String> members, String formattedNetbiosSamAccountName,
                                  String dn, String runId) {
        Map<String, Object> doc = new HashMap<>();
        String formattedUpn = StringUtils.lowerCase(ldapObject.getLdapObjectIdentifier().getUpn());
        setField(doc, ID, formattedUpn);
        if (StringUtils.isNotBlank(dn)) {
            setField(doc, DN_S, dn);
        }
        setField(doc, BASE_S, base);
        doc.put(TYPE_S, LdapTypeEnum.USER_UPN.toString());
        if (StringUtils.isNotBlank(ldapObject.getWhenChanged())) {
            doc.put(WHEN_CHANGED_S, ldapObject.getWhenChanged());
            LocalDateTime ldt = LocalDateTime.parse(ldapObject.getWhenChanged(), LdapUtil.LDAP_DATETIME_FORMATTER);
            doc.put(WHEN_CHANGED_DT, Date.from(ldt.toInstant(ZoneOffset.UTC)));
        }
        // getDocs only calls this method with a non-blank UPN, so on that path this check always
        // passes.
        if (StringUtils.isNotBlank(ldapObject.getLdapObjectIdentifier().getUpn())) {
            setField(doc, "netbios_samaccount_s", formattedNetbiosSamAccountName);
        }

        List<String> inbound = Lists.newArrayList(members);

        List<String> outbound = Lists.newArrayList();
        // group to add the domain_samaccountname on which this user belongs to.
        outbound.add(formattedNetbiosSamAccountName);
        outbound.add(ALL_USERS);
        doc.put(OUTBOUND_COUNT_I, outbound.size() + 1);
        doc.put(INBOUND_COUNT_I, inbound.size() + 1);
        doc.put("_lw_job_id_s", runId);

        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }

    /**
     * Builds the DN document, keyed by the lowercased DN. Inbound links to domain\sam, and there
     * are no outbound links or counts. getDocs calls it without checking the DN, so a null DN
     * gives a null id.
     */
    public DataToEmit dnDocument(LdapObject ldapObject, LdapTypeEnum type,
                                 String formattedNetbiosSamAccountName, String dn, String runId) {
        Map<String, Object> doc = new HashMap<>();
        setField(doc, ID, dn);
        setField(doc, DN_S, dn);
        setField(doc, SAM_S, formattedNetbiosSamAccountName);
        String upn = ldapObject.getLdapObjectIdentifier().getUpn();
        if (StringUtils.isNotBlank(upn)) {
            setField(doc, UPN_S, upn);
        }
        setField(doc, BASE_S, base);
        doc.put(TYPE_S, type + "-dn");

        List<String> inbound = Lists.newArrayList(formattedNetbiosSamAccountName);
        List<String> outbound = Lists.newArrayList();

        doc.put("_lw_job_id_s", runId);
        return new DataToEmit((String) doc.get("id"), doc, inbound, outbound);
    }

    public static void setField(Map<String, Object> doc, String fieldName, String fieldValue) {
        // Lowercases before storing. A null value is stored as null, because StringUtils.lowerCase
        // returns null for null.
        doc.put(fieldName, StringUtils.lowerCase(fieldValue));
    }

    private String formatNetbiosDomainSamAccountName(String netbiosDomain, String samAccountName) {
        return String.format("%s\\%s", StringUtils.lowerCase(netbiosDomain), StringUtils.lowerCase(samAccountName));
    }

    // Replaces punctuation in the attribute name with underscores and adds the multi-valued string suffix
    protected String cleanFieldName(Map.Entry<String, List<String>> entry) {
        // Only '-' maps to '_'. The replacement string is shorter than the search string, so
        // replaceChars deletes the other listed characters. For example, "msDS-Phone.Number"
        // becomes "msds_phonenumber_ss".
        return StringUtils.lowerCase(StringUtils.replaceChars(entry.getKey(), "-={}|:;'<>?,./~`!@#$%^&*() \"", "_")) + "_ss";
    }

    /**
     * Builds the shared all-users document, whose inbound list holds its own id and whose outbound
     * list is empty. Its fields are put directly because they are already lowercase.
     */
    public DataToEmit getAllUsersDoc(String jobRunId) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(TYPE_S, ALL_USERS);
        fields.put("label_s", "All users access control document");
        fields.put("_lw_job_id_s", jobRunId);
        fields.put(ID, ALL_USERS);
        return new DataToEmit((String) fields.get(ID), fields, List.of(ALL_USERS), List.of());
    }
}
