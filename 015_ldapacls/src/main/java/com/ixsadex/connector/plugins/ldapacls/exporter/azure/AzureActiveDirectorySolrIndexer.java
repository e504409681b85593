/*
 * Reads Azure AD users and then groups from Microsoft Graph through the link crawler, which hands
 * each page of records to a batch consumer that turns them into Solr docs via the document creator
 * and flushes its batch through the Solr helper once it holds 50 or more docs. Users start from a
 * stored delta link when one exists, which marks the run as a recrawl so each user's existing docs
 * are deleted before being re-added; groups are always crawled in full, with one extra member
 * crawl per group. After both crawls, index submits the leftover docs, saves the new user delta
 * link, and only then commits.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.ixsadex.connector.plugins.ldapacls.config.AzureAuthenticationConfig;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes Azure AD users and groups read from the Microsoft Graph API into Solr.
 */
public class AzureActiveDirectorySolrIndexer {
    private static final Logger logger = LoggerFactory.getLogger(AzureActiveDirectorySolrIndexer.class);

    /**
     * Checked after each group, and after each user only in Azure-only mode; one record can add
     * several docs, so a submitted batch may exceed 50.
     */
    public static final int SOLR_UPDATE_BATCH_SIZE = 50;
    public static final String GRAPH_BASE_ENDPOINT = "https://graph.microsoft.com/v1.0";

    public static final String DELTA = "/delta";
    public static final String GROUPS_BASE_ENDPOINT = GRAPH_BASE_ENDPOINT + "/groups";
    public static final String GROUPS_QUERY_PARAMS = "?$select=id,deletedDateTime,classification,createdDateTime,description,"
        + "displayName,expirationDateTime,groupTypes,isAssignableToRole,mail,mailEnabled,mailNickname,membershipRule,"
        + "membershipRuleProcessingState,onPremisesDomainName,onPremisesLastSyncDateTime,onPremisesNetBiosName,"
        + "onPremisesSamAccountName,onPremisesSecurityIdentifier,onPremisesSyncEnabled,preferredDataLocation,"
        + "preferredLanguage,proxyAddresses,renewedDateTime,resourceBehaviorOptions,resourceProvisioningOptions,"
        + "securityEnabled,securityIdentifier,theme,visibility,onPremisesProvisioningErrors";
    public static final String GROUP_FULLCRAWL_GET_REQUEST = GROUPS_BASE_ENDPOINT + DELTA + GROUPS_QUERY_PARAMS;

    public static final String USERS_BASE_ENDPOINT = GRAPH_BASE_ENDPOINT + "/users";
    public static final String USERS_QUERY_PARAMS = "?$select=id,deletedDateTime,accountEnabled,ageGroup,businessPhones,city,"
        + "createdDateTime,creationType,companyName,consentProvidedForMinor,country,department,displayName,employeeId,"
        + "employeeHireDate,employeeType,faxNumber,givenName,imAddresses,jobTitle,legalAgeGroupClassification,mail,"
        + "mailNickname,mobilePhone,onPremisesDistinguishedName,officeLocation,onPremisesDomainName,onPremisesImmutableId,"
        + "onPremisesLastSyncDateTime,onPremisesSecurityIdentifier,onPremisesSamAccountName,onPremisesSyncEnabled,"
        + "onPremisesUserPrincipalName,otherMails,passwordPolicies,postalCode,preferredDataLocation,preferredLanguage,"
        + "proxyAddresses,refreshTokensValidFromDateTime,showInAddressList,signInSessionsValidFromDateTime,state,"
        + "streetAddress,surname,usageLocation,userPrincipalName,externalUserState,externalUserStateChangeDateTime,"
        + "userType,employeeOrgData,passwordProfile,assignedLicenses,assignedPlans,identities,onPremisesExtensionAttributes,"
        + "onPremisesProvisioningErrors,provisionedPlans";
    public static final String USER_FULLCRAWL_GET_REQUEST = USERS_BASE_ENDPOINT + DELTA + USERS_QUERY_PARAMS;

    /**
     * Only id and userPrincipalName are requested because only the UPN is read from each member;
     * %d is the page size.
     */
    public static final String MEMBERS_QUERY_PARAMS = "?$select=id,userPrincipalName&$top=%d";
    /**
     * String.format fills %s with the group id and then %d with the configured group batch size,
     * in that order.
     */
    public static final String MEMBERS_ENDPOINT = GRAPH_BASE_ENDPOINT + "/groups/%s/members" + MEMBERS_QUERY_PARAMS;

    /**
     * Key under which the user delta link is read and saved through the Solr helper; groups have
     * no such key, so they get no delta crawl.
     */
    public static final String USERS_DELTA_LINK = "users-deltaLink";

    private final ExportStats stats;
    private final AzureAuthenticationConfig azureProperties;
    private final AzureADDocumentCreator documentCreator;
    private final AzureADSolrHelper solrHelper;
    /**
     * Set once a stored user delta link is found, so that indexUserBatch deletes a user's existing
     * docs before re-adding them.
     */
    private boolean isRecrawl;
    /**
     * New users delta link from the last user crawl, stored only once the remaining docs are
     * submitted.
     */
    private String newUsersDeltaLink;
    private final AzureADLinkCrawler azureCrawler;

    public AzureActiveDirectorySolrIndexer(ExportStats stats,
                                           AzureADLinkCrawler azureCrawler,
                                           AzureAuthenticationConfig azureProperties,
                                           AzureADDocumentCreator documentCreator,
                                           AzureADSolrHelper solrHelper) {
        this.stats = stats;
        this.azureProperties = azureProperties;
        this.solrHelper = solrHelper;
        this.azureCrawler = azureCrawler;
        this.documentCreator = documentCreator;
    }

    /**
     * Retrieves Azure AD users, starting from the stored delta link if there is one, and passes them
     * batch by batch to the given consumer. The new delta link is kept and stored by index once the
     * remaining docs are submitted.
     * @throws IOException If an unrecoverable HTTP error occurs
     */
    private void getUsersFromMsGraphApi(Consumer<List<Map>> userBatchConsumer) throws IOException {
        // A null result means no link is stored, so the full-crawl URL with its field selection is
        // used instead.
        String deltaLink = solrHelper.readDeltaLink(USERS_DELTA_LINK);
        String requestUrl = USER_FULLCRAWL_GET_REQUEST;

        if (deltaLink != null) {
            requestUrl = deltaLink;
            logger.info("User delta link found: {}", requestUrl);
            isRecrawl = true;
        }

        // The returned link is only held here; index saves it after the leftover docs are
        // submitted, so an exception earlier in the run leaves the stored link unchanged.
        newUsersDeltaLink = azureCrawler.crawl(requestUrl, userBatchConsumer);
    }

    /**
     * The link the crawler returns is discarded, so every run fetches all groups again from the
     * full-crawl URL.
     */
    private void getGroupsFromMsGraphApi(Consumer<List<Map>> groupBatchConsumer) throws IOException {
        azureCrawler.crawl(GROUP_FULLCRAWL_GET_REQUEST, groupBatchConsumer);
    }

    /**
     * Follows every member page of the group and gathers the UPNs lower-cased into a set, so case
     * variants and duplicates collapse; a member without a UPN adds null, since
     * StringUtils.lowerCase returns null for null.
     */
    private Set<String> getGroupMembersFromMsGraphApi(String azureGroupId) throws IOException {
        String url = String.format(MEMBERS_ENDPOINT, azureGroupId, azureProperties.groupBatchSize());
        Set<String> members = new HashSet<>();

        azureCrawler.crawl(url, batch -> {
            for (Map member : batch) {
                String upn = (String) member.get("userPrincipalName");
                members.add(StringUtils.lowerCase(upn));
            }
        });

        return members;
    }

    /**
     * With isAzureOnly true, extra UPN, on-prem, mail and SID docs are built from the Azure
     * records themselves; the user crawl must run before the group crawl, and the final submit
     * before the delta link save and the commit.
     */
    public void index(boolean isAzureOnly) throws IOException, SolrServerException {
        documentCreator.addAllUsers();

        // Crawl users, then groups, batching their docs in the document creator
        getUsersFromMsGraphApi(userBatch -> indexUserBatch(userBatch, isAzureOnly));
        getGroupsFromMsGraphApi(groupBatch -> indexGroupBatch(groupBatch, isAzureOnly));

        // Submit the remaining docs and commit them to Solr
        solrHelper.submitBatch(documentCreator.getBatch());

        if (newUsersDeltaLink != null) {
            solrHelper.saveDeltaLink(USERS_DELTA_LINK, newUsersDeltaLink);
        }

        // Committed last, after the delta link is saved, so docs from both crawls become visible
        // together.
        solrHelper.commit();
    }

    private void indexUserBatch(List<Map> userBatch, boolean isAzureOnly) {
        try {
            for (Map user : userBatch) {
                String id = (String) user.get("id");

                // The delete runs before the removed check, so a delete event still clears the
                // user's old docs before the record is skipped.
                if (isRecrawl) {
                    solrHelper.deleteUserExistingDocs(id);
                }

                // Skip removed users.
                if (isRemoved(user, "user")) {
                    continue;
                }

                logger.info("Indexing Azure AD user. Count={}. User={}", stats.inc("azureUsersIndexed"),
                        user);

                documentCreator.addAzureUser(user);

                if (isAzureOnly) {
                    // There aren't any LDAP/SIDs so create the upn and on_prem docs
                    documentCreator.addUpnUser(user);
                    documentCreator.addOnPremUser(user);
                    documentCreator.addUserMail(user);
                    // Without Azure-only mode no size check happens here, so user docs stay in the
                    // batch until a group flush or the final submit in index.
                    if (documentCreator.getBatch().size() >= SOLR_UPDATE_BATCH_SIZE) {
                        solrHelper.submitBatch(documentCreator.getBatch());
                    }
                }

            }
        } catch (IOException | SolrServerException e) {
            // Consumer cannot throw checked exceptions, so Solr and IO failures are wrapped to
            // escape the crawler's callback.
            throw new RuntimeException("Could not index batch of groups", e);
        }
    }

    private void indexGroupBatch(List<Map> groupBatch, boolean isAzureOnly) {
        try {
            for (Map group : groupBatch) {

                // Skip removed groups.
                if (isRemoved(group, "group")) {
                    continue;
                }

                String groupId = (String) group.get("id");

                logger.info("Indexing Azure AD group. Count={}. Group={}", stats.inc("azureGroupsIndexed"), group);

                // For each group, create an azure_ad_group record
                documentCreator.addAzureGroup(group, getGroupMembersFromMsGraphApi(groupId));

                if (isAzureOnly) {
                    documentCreator.addOnPremGroup(group);
                    documentCreator.addSidGroup(group);
                }

                // Unlike the user path, this flush runs in both modes.
                if (documentCreator.getBatch().size() >= SOLR_UPDATE_BATCH_SIZE) {
                    solrHelper.submitBatch(documentCreator.getBatch());
                }
            }
        } catch (IOException | SolrServerException e) {
            throw new RuntimeException("Could not index batch of groups", e);
        }
    }


    private boolean isRemoved(Map obj, String type) {
        if (obj.containsKey("@removed")) {
            logger.info("Received delete {} event: {}", type, obj);
            stats.inc("azure" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Deleted");
            return true;
        }

        return false;
    }
}
