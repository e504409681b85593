/*
 * Crawls Microsoft Graph for Azure AD users, groups and group members, and emits them as ACL
 * documents through the emitter. index first emits the all-users doc, then runs the user delta
 * crawl, then the group delta crawl. The crawler hands each page of results to a batch consumer,
 * which turns each object into DataToEmit records through the document creator. Every request URL
 * is built from a constant on the Graph base and moved onto the configured service root by
 * graphUrl. Objects marked as removed are logged and skipped.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.DataToEmit;
import com.ixsadex.connector.plugins.ldapacls.fetcher.LdapAclEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes Azure AD users and groups fetched from the Microsoft Graph API as ACL documents.
 */
public class AzureActiveDirectorySolrIndexer {

    private static final Logger logger = LoggerFactory.getLogger(AzureActiveDirectorySolrIndexer.class);
    public static final String GRAPH_BASE_ENDPOINT = "https://graph.microsoft.com/v1.0";
    public static final String DELTA = "/delta";

    public static final String GROUPS_BASE_ENDPOINT = "https://graph.microsoft.com/v1.0/groups";
    public static final String GROUPS_QUERY_PARAMS = "?$select=id,deletedDateTime,classification,createdDateTime,"
            + "description,displayName,expirationDateTime,groupTypes,isAssignableToRole,mail,mailEnabled,mailNickname,membershipRule,membershipRuleProcessingState,onPremisesDomainName,"
            + "onPremisesLastSyncDateTime,onPremisesNetBiosName,onPremisesSamAccountName,onPremisesSecurityIdentifier,onPremisesSyncEnabled,preferredDataLocation,preferredLanguage,"
            + "proxyAddresses,renewedDateTime,resourceBehaviorOptions,resourceProvisioningOptions,securityEnabled,securityIdentifier,theme,visibility,onPremisesProvisioningErrors";
    /**
     * DELTA keeps its leading slash, so the request constants drop it with substring(1) and add
     * their own slash, giving a groups or users path ending in delta followed by the select list.
     */
    public static final String GROUP_FULLCRAWL_GET_REQUEST = GRAPH_BASE_ENDPOINT + "/groups/"+DELTA.substring(1)+
            GROUPS_QUERY_PARAMS;

    public static final String USERS_BASE_ENDPOINT = "https://graph.microsoft.com/v1.0/users";
    public static final String USERS_QUERY_PARAMS = "?$select=id,deletedDateTime,accountEnabled,ageGroup,businessPhones," +
            "city,createdDateTime,creationType,companyName,consentProvidedForMinor,country,department,displayName,employeeId,employeeHireDate,employeeType," +
            "faxNumber,givenName,imAddresses,jobTitle,legalAgeGroupClassification,mail,"
            + "mailNickname,mobilePhone,onPremisesDistinguishedName,officeLocation,onPremisesDomainName,onPremisesImmutableId,onPremisesLastSyncDateTime,"
            + "onPremisesSecurityIdentifier,onPremisesSamAccountName,onPremisesSyncEnabled,onPremisesUserPrincipalName,otherMails,passwordPolicies,postalCode,"
            + "preferredDataLocation,preferredLanguage,proxyAddresses,refreshTokensValidFromDateTime"
            + ",showInAddressList,signInSessionsValidFromDateTime,state,streetAddress,surname,usageLocation,userPrincipalName,"
            + "externalUserState,externalUserStateChangeDateTime,userType,employeeOrgData,passwordProfile,assignedLicenses,assignedPlans,"
            + "identities,onPremisesExtensionAttributes,onPremisesProvisioningErrors,provisionedPlans";
    public static final String USER_FULLCRAWL_GET_REQUEST =
            GRAPH_BASE_ENDPOINT + "/users/"+DELTA.substring(1)+ USERS_QUERY_PARAMS;

    /**
     * %d is filled with groupBatchSize, the page size of each members request; only id and
     * userPrincipalName are requested, and only the name is read.
     */
    public static final String MEMBERS_QUERY_PARAMS = "?$select=id,userPrincipalName&$top=%d";
    /**
     * %s takes the group id. GROUPS_BASE_ENDPOINT begins with the same text as
     * GRAPH_BASE_ENDPOINT, which graphUrl needs because it cuts that prefix by length.
     */
    public static final String MEMBERS_ENDPOINT = GROUPS_BASE_ENDPOINT + "/%s/members" + MEMBERS_QUERY_PARAMS;

    private final LdapAclsConfig config;
    private final AzureADDocumentCreator documentCreator;
    private final LdapAclEmitter emitter;
    private final AzureADLinkCrawler azureCrawler;

    @Inject
    public AzureActiveDirectorySolrIndexer(final AzureADLinkCrawler azureCrawler,
                                           final LdapAclsConfig config,
                                           final AzureADDocumentCreator documentCreator,
                                           final LdapAclEmitter emitter) {
        this.config = config;
        this.azureCrawler = azureCrawler;
        this.documentCreator = documentCreator;
        this.emitter = emitter;
    }

    /**
     * The URL under the configured Graph service root, which is GRAPH_BASE_ENDPOINT by default.
     */
    private String graphUrl(String url) {
        // The prefix is removed by its length, not matched, so the argument must start with
        // GRAPH_BASE_ENDPOINT. Example: with a service root R, the user request becomes R followed
        // by "/users/delta?$select=...".
        return config.properties().azureProperties().graphServiceRoot() + url.substring(GRAPH_BASE_ENDPOINT.length());
    }

    private void getUsersFromMsGraphApi(Consumer<List<Map>> userBatchConsumer) throws IOException {
        azureCrawler.crawl(graphUrl(USER_FULLCRAWL_GET_REQUEST), userBatchConsumer);

    }
    private void getGroupsFromMsGraphApi(Consumer<List<Map>> groupBatchConsumer) throws IOException {
        azureCrawler.crawl(graphUrl(GROUP_FULLCRAWL_GET_REQUEST), groupBatchConsumer);

    }

    private Set<String> getGroupMembersFromMsGraphApi(String azureGroupId) throws IOException {
        String url = graphUrl(String.format(MEMBERS_ENDPOINT, azureGroupId, config.properties().azureProperties().groupBatchSize()));
        Set<String> members = new HashSet<>();
        // Each group gets its own paged crawl. Names are lowercased and kept in a set, so the same
        // UPN in two pages or in two letter cases counts once; a member without userPrincipalName
        // adds a null entry.
        azureCrawler.crawl(url, batch -> {
            for (Map member : batch) {
                String upn = (String) member.get("userPrincipalName");
                members.add(StringUtils.lowerCase(upn));
            }
        });
        // TODO: handle nested azure ad groups
        return members;
    }

    /**
     * The group crawl starts only after getUsersFromMsGraphApi returns, and an IOException from
     * the user crawl means no group is indexed.
     */
    public void index(ContentFetcher.FetchContext fetchContext)  throws IOException {
        // always index the "all users" doc:
        indexAllUsers(fetchContext);

        getUsersFromMsGraphApi(userBatch -> indexUserBatch(fetchContext, userBatch));
        getGroupsFromMsGraphApi(groupBatch -> indexGroupBatch(fetchContext, groupBatch));
    }

    private void indexAllUsers(ContentFetcher.FetchContext fetchContext) {
        String jobId = fetchContext.getJobRunInfo().getId();
        emitter.emitAcl(documentCreator.getAllUsersDoc(jobId), fetchContext);
    }

    /**
     * Removed users are only logged and skipped; nothing in this method deletes their earlier
     * docs.
     */
    private void indexUserBatch(ContentFetcher.FetchContext fetchContext, List<Map> userBatch) {
        String jobId = fetchContext.getJobRunInfo().getId();
        for (Map user : userBatch) {
            if (isRemoved(user, "user")) {
                logger.info("Removing user {}", user.get("id"));
                continue;
            }
            logger.info("Indexing Azure AD user={}", user);
            // One user can produce several docs, and each is emitted on its own.
            List<DataToEmit> docs = documentCreator.createUserDocs(user, jobId);
            docs.forEach(d -> emitter.emitAcl(d, fetchContext));
        }
    }

    private void indexGroupBatch(ContentFetcher.FetchContext fetchContext, List<Map> groupBatch) {
        // The try wraps the whole loop because the Consumer given to the crawler cannot throw
        // IOException. A members failure on one group ends the batch, so groups after it in that
        // batch are not emitted.
        try {
            for (Map group : groupBatch) {
                if (isRemoved(group, "group")) {
                    // TODO: removed groups are skipped, their acls are not deleted here.
                    continue;
                }
                String jobId = fetchContext.getJobRunInfo().getId();
                String groupId = (String) group.get("id");
                logger.info("Indexing Azure AD group={}", group);

                // The members crawl runs inside the group crawl's consumer, one members request
                // chain for each group in the batch.
                List<DataToEmit> docs = documentCreator.createGroupDocs(group,
                        getGroupMembersFromMsGraphApi(groupId), jobId);
                docs.forEach(d -> emitter.emitAcl(d, fetchContext));
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not index batch of groups", e);
        }
    }

    private boolean isRemoved(Map obj, String type) {
        if (obj.containsKey("@removed")) {
            logger.info("Received delete {} event: {}", type, obj);
            return true;
        }
        return false;
    }

}
