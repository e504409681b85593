/*
 * Fetches SharePoint users, groups, role assignments, site collection admins and content type
 * names by posting CSOM ProcessQuery XML payloads and turning the JSON list responses into model
 * objects. Each request first gets a form digest for the site collection, builds its payload
 * through SharepointCSOMUtil, and posts it with the digest, extra headers and cookies supplied by
 * SharepointAuthUtil. The response list is scanned for map rows; each row is passed to
 * SharepointCSOMUtil.handleErrorsIfPresent, and the row holding "_Child_Items_" or the expected
 * "_ObjectType_" is turned into models by buildUser, buildGroup or buildRoleAssignment. Site
 * collection admin items get their content type name through ContentTypeCache, which calls
 * getContentTypeName on a miss. A FailsafeException from a request is logged and rethrown through
 * ExceptionsHandler.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.ContentTypeCache;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.model.type.BasePermissions;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointSecurityObject;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointUser;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Holds only final collaborators and one flag fixed at construction, so one instance can serve
 * calls for any site collection URL passed in.
 */
@Slf4j
public class ACLsClient {

  /**
   * Key under which CSOM responses carry an object's identity; ids for users, groups and role
   * assignments are this value with the GUID removed by SharepointUtil.
   */
  private static final String OBJECT_IDENTITY = "_ObjectIdentity_";
  private final DigestValueProvider digestValueProvider;
  private final SharepointHttpClient httpClient;
  private final SharepointAuthUtil sharepointAuthUtil;
  private final ContentTypeCache contentTypeCache;
  private final SharepointConfig config;
  /**
   * Read once from config in the constructor; when false, getUsers, getGroups, getGroup,
   * getRoleAssignments and getSiteCollectionAdmins return empty or do nothing, with no digest
   * lookup and no HTTP call. getContentTypeName does not check it.
   */
  private final boolean aclFetchingEnabled;

  @Inject
  public ACLsClient(SharepointHttpClient httpClient, DigestValueProvider digestValueProvider, SharepointAuthUtil sharepointAuthUtil, ContentTypeCache contentTypeCache, SharepointConfig config) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
    this.digestValueProvider = digestValueProvider;
    this.contentTypeCache = contentTypeCache;
    this.config = config;
    // Later changes to config are not seen, because the flag is copied here rather than read on
    // each call.
    this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
  }

  /**
   * Returns every user of the site collection, each with any groups the response nests under
   * "Groups" already attached by buildUser.
   */
  public List<SharepointUser> getUsers(String siteCollectionUrl) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    // null means get all users
    return processQueryGetSiteUsers(siteCollectionUrl, null);
  }

  /**
   * Returns every group of the site collection, each with the users nested in its "Users" entry.
   */
  public List<SharepointGroup> getGroups(String siteCollectionUrl) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    }
    // null means get all groups
    return processQueryGetSiteGroups(siteCollectionUrl, null);
  }

  /**
   * Asks for one group by id and takes the first element of the result; an empty result is logged
   * at error level and reported as an empty Optional rather than an exception.
   */
  public Optional<SharepointGroup> getGroup(String siteCollectionUrl, Integer groupId) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Optional.empty();
    }
    final List<SharepointGroup> groups = processQueryGetSiteGroups(siteCollectionUrl, groupId);
    if (!groups.isEmpty()) {
      return Optional.of(groups.get(0));
    } else {
      log.error("Could not find group with ID " + groupId + " in site collection " + siteCollectionUrl);
      return Optional.empty();
    }
  }

  /**
   * The site collection URL is passed as both the collection URL and the site URL, so the query is
   * posted to the collection's own endpoint and objectIdentity alone picks the object whose
   * assignments are read.
   */
  public List<SharepointRoleAssignment> getRoleAssignments(String siteCollectionUrl, String objectIdentity) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return Collections.emptyList();
    } else {
      return processQueryGetRoleAssignments(siteCollectionUrl, siteCollectionUrl, objectIdentity);
    }
  }

  /**
   * A null userId asks for all users and the result comes from the row holding "_Child_Items_"; a
   * non-null userId may instead be answered by a row typed "SP.User", returned as a one-element
   * list. Rows are checked in response order and the first match of either kind ends the scan.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<SharepointUser> processQueryGetSiteUsers(String siteCollectionUrl, Integer userId) throws SharePointClientException {
    if (siteCollectionUrl == null) {
      throw new SharePointClientException(400, "Site collection URL cannot be null");
    }
    if (siteCollectionUrl.trim().isEmpty()) {
      throw new SharePointClientException(400, "Site collection URL cannot be empty");
    }
    // Guards against a partly built instance before any digest or HTTP work; the checks on the URL
    // come first, so a bad URL is reported as 400 even when dependencies are missing.
    if (digestValueProvider == null || httpClient == null || sharepointAuthUtil == null) {
      throw new SharePointClientException(500, "Required dependencies not properly injected");
    }
    // The digest is fetched for the site collection before the request, because it is sent as the
    // X-RequestDigest header.
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQuerySiteUsersRequest(userId);
    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);

      // The clear-cookies flag from SharepointAuthUtil is passed to the request, and the JSON
      // reply is read as a raw List of rows.
      List<?> responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      // A null body yields an empty list instead of failing in the loop below.
      if (responseList == null) {
        log.warn("Received null response from SharePoint for site users request: {}", url);
        return Collections.emptyList();
      }

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        final Map possibleResponseContents = (Map) nextResponseRow;
        // Every map row is passed to the error helper before it is inspected, including rows that
        // come before the one that matches.
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        // The "_Child_Items_" row takes priority: once found, the scan stops and the SP.User
        // branch is not tried on later rows.
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        } else if (userId != null && "SP.User".equals(possibleResponseContents.get("_ObjectType_")) ){
          return Lists.newArrayList(buildUser(possibleResponseContents));
        }
      }
      if (responseContents != null) {
        final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get("_Child_Items_");
        return data.stream()
                .map(d -> buildUser(d))
                .collect(Collectors.toList());
      }
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetSiteUsers with siteCollectionUrl [{}]", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    // Reached when no row matched, e.g. a response with only non-map rows, so the caller gets an
    // empty list rather than null.
    return Collections.emptyList();
  }

  /**
   * Same scan as processQueryGetSiteUsers, with "SP.Group" as the single-object type; unlike that
   * method, it runs no checks on the URL, the dependencies or a null response before iterating.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<SharepointGroup> processQueryGetSiteGroups(String siteCollectionUrl, Integer groupId) throws SharePointClientException {
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQuerySiteGroupsRequest(groupId);
    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);

      List<?> responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        final Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        } else if (groupId != null && "SP.Group".equals(possibleResponseContents.get("_ObjectType_")) ){
          return Lists.newArrayList(buildGroup(possibleResponseContents));
        }
      }
      if (responseContents != null) {
        final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get("_Child_Items_");
        return data.stream()
                .map(d -> buildGroup(d))
                .collect(Collectors.toList());
      }
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetSiteGroups with siteCollectionUrl [{}]", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    return Collections.emptyList();
  }

  /**
   * The request goes to siteUrl's endpoint, while the digest, extra headers and cookies all come
   * from siteCollectionUrl. There is no single-object branch, so only a row holding
   * "_Child_Items_" yields assignments.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<SharepointRoleAssignment> processQueryGetRoleAssignments(String siteCollectionUrl, String siteUrl, String objectIdentity) throws SharePointClientException {
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetRoleAssignments(objectIdentity);
    String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      List<?> responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      Map responseContents = null;
      for (Object nextResponseRow : responseList) {
        if (!(nextResponseRow instanceof Map)) {
          continue;
        }
        final Map possibleResponseContents = (Map) nextResponseRow;
        SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
        if (possibleResponseContents.containsKey("_Child_Items_")) {
          responseContents = possibleResponseContents;
          break;
        }
      }
      if (responseContents != null){
        return buildRoleAssignments((List<Map<String, Object>>) responseContents.get("_Child_Items_"));
      }
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetRoleAssignments with siteCollectionUrl [{}]", siteUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
    return Collections.emptyList();
  }

  /**
   * Never returns an empty list: an object with no assignments yields one placeholder whose id is
   * "empty_role_assignment_" followed by a random UUID and whose role definitions are empty, so
   * two such calls produce different ids.
   */
  private List<SharepointRoleAssignment> buildRoleAssignments(List<Map<String, Object>> data) {
    if (data.isEmpty()) {
      // Double-brace initialisation: an anonymous Builder subclass sets its fields in an instance
      // initializer, and create() is called after that initializer has run.
      return Lists.newArrayList(new SharepointRoleAssignment.Builder() {{
          id = String.format("empty_role_assignment_%s", UUID.randomUUID());
          roleDefinitions = Collections.emptyList();
        }}.create());
    }
    return data.stream()
            .map(this::buildRoleAssignment)
            .collect(Collectors.toList());
  }

  /**
   * Member type decides the model: "SP.Group" is built as a group and every other type, including
   * unknown ones, is built as a user. Role definitions come from the "RoleDefinitionBindings"
   * child collection.
   */
  @SuppressWarnings("unchecked")
  private SharepointRoleAssignment buildRoleAssignment(final Map<String, Object> roleAssignment) {
    final Map<String, Object> memberMap = (Map<String, Object>) roleAssignment.get("Member");
    final String memberType = (String) memberMap.get("_ObjectType_");
    final List<SharepointRoleDefinition> listRoleDefinitions = buildRoleDefinitions("RoleDefinitionBindings", roleAssignment);
    final SharepointSecurityObject _member = memberType.equals("SP.Group")? buildGroup(memberMap) : buildUser(memberMap);
    return new SharepointRoleAssignment.Builder() {{
      // The assignment id is the "_ObjectIdentity_" value with its GUID removed, the same way user
      // and group ids are formed.
      id = SharepointUtil.removeGuidFromObjectIdentity((String) roleAssignment.get("_ObjectIdentity_"));
      member = _member;
      roleDefinitions = listRoleDefinitions;
    }}.create();
  }

  /**
   * A missing binding entry or missing "_Child_Items_" list gives an empty list; null entries
   * become null in buildRoleDefinition and are dropped by the filter.
   */
  @SuppressWarnings("unchecked")
  private List<SharepointRoleDefinition> buildRoleDefinitions(String key, Map<String, Object> data) {
    Map<String, Object> roleDefinitionsMap = (Map<String, Object>) data.getOrDefault(key, Collections.emptyMap());
    List<Map<String, Object>> rawDefinitions = (List<Map<String, Object>>) roleDefinitionsMap.getOrDefault("_Child_Items_", Collections.emptyList());
    return rawDefinitions.stream()
            .map(this::buildRoleDefinition)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
  }

  /**
   * JSON numbers may arrive as Double, Integer or Long depending on how the reply was parsed, so
   * all three are accepted; a Double is truncated, e.g. 1.0 becomes 1 before
   * SharepointPrincipalType.forNumber. An absent value or any other type gives UNKNOWN without a
   * lookup. The role argument ("user" or "group") only labels the warning.
   */
  private SharepointPrincipalType resolvePrincipalType(Map<String, Object> data, String role) {
    Object raw = data.get("PrincipalType");
    int intValue;
    if (raw instanceof Double) {
      intValue = ((Double) raw).intValue();
    } else if (raw instanceof Integer) {
      intValue = (Integer) raw;
    } else if (raw instanceof Long) {
      intValue = ((Long) raw).intValue();
    } else {
      log.warn("Unexpected Principal Type value for {} — skipping ACL emission. [class={}, value={}, data={}]",
                  role, raw == null ? "null" : raw.getClass().getName(), raw, data);
      return SharepointPrincipalType.UNKNOWN;
    }
    SharepointPrincipalType resolved = SharepointPrincipalType.forNumber(intValue);
    // forNumber may itself return UNKNOWN for an unmapped number; that case is logged with the
    // login name, title and identity, so the entry can be found, and UNKNOWN is still returned.
    if (resolved == SharepointPrincipalType.UNKNOWN) {
      log.warn("Unsupported SharePoint PrincipalType for {} — skipping ACL emission. [principalType={}, loginName={}, title={}, objectIdentity={}, rawData={}]",
                  role,
                  intValue,
                  data.get("LoginName"),
                  data.get("Title"),
                  data.get(OBJECT_IDENTITY),
                  data);
    }
    return resolved;
  }

  /**
   * Built with double-brace initialisation, so loginName read back in the blank check is the value
   * assigned just before it; a blank LoginName falls back to "Name". Nested users come from
   * buildUsers, and groupId is cast straight from "Id", so it must arrive as an Integer.
   */
  private SharepointGroup buildGroup(Map<String, Object> data) {
    return new SharepointGroup.Builder() {{
      final String objectIdentity = (String) data.get(OBJECT_IDENTITY);
      id = SharepointUtil.removeGuidFromObjectIdentity(objectIdentity);
      loginName = (String) data.get("LoginName");
      if (StringUtils.isBlank(loginName)) {
        loginName = (String) data.get("Name");
      }
      title = (String) data.get("Title");
      principalType = resolvePrincipalType(data, "group");
      users = buildUsers(data);
      groupId = (Integer) data.get("Id");
    }}.create();
  }

  /**
   * A missing "Users" entry or missing "_Child_Items_" list yields an empty user list rather than
   * null.
   */
  @SuppressWarnings("unchecked")
  private List<SharepointUser> buildUsers(Map<String, Object> data) {
    final Map<String, Object> users = (Map<String, Object>) data.getOrDefault("Users", Collections.emptyMap());
    final List<Map<String, Object>> children = (List<Map<String, Object>>) users.getOrDefault("_Child_Items_", Collections.emptyList());
    return children.stream()
            .map(this::buildUser)
            .collect(Collectors.toList());
  }

  /**
   * A missing Name is only logged at debug, and the definition is still built with a null name;
   * id, base permissions, order and role type each fall back to defaults through the helpers below
   * instead of failing the whole assignment.
   */
  private SharepointRoleDefinition buildRoleDefinition(Map<String, Object> data) {
    if (data == null) {
      log.warn("Received null role definition entry in RoleDefinitionBindings. Skipping this entry.");
      return null;
    }
    Long id = resolveRoleDefinitionId(data);
    String name = (String) data.get("Name");
    String objectIdentity = (String) data.get(OBJECT_IDENTITY);
    if (StringUtils.isBlank(name)) {
      log.debug("Role definition is missing Name field. [id={}, objectIdentity={}, data={}]", id, objectIdentity, data);
    }
    return SharepointRoleDefinition.builder()
            .id(id)
            .name(name)
            .description((String) data.get("Description"))
            .objectIdentity(objectIdentity)
            .basePermissions(resolveBasePermissions(data))
            .hidden(Boolean.parseBoolean("" + data.get("Hidden")))
            .order(parseRoleDefinitionInt(data, "Order", 0))
            .roleTypeKind(parseRoleDefinitionInt(data, "RoleTypeKind", 0))
            .build();
  }

  /**
   * Integer and Long are taken as is and other numbers are truncated to long, e.g. a Double 3.0
   * gives 3; any other value, including an absent one, gives null and a debug log.
   */
  private Long resolveRoleDefinitionId(Map<String, Object> data) {
    Object raw = data.get("Id");
    if (raw instanceof Integer) {
      return ((Integer) raw).longValue();
    } else if (raw instanceof Long) {
      return (Long) raw;
    } else if (raw instanceof Number) {
      return ((Number) raw).longValue();
    } else {
      log.debug("Role definition is missing or has invalid Id field, defaulting id to null. [class={}, value={}, objectIdentity={}, data={}]",
                  raw == null ? "null" : raw.getClass().getName(), raw, data.get(OBJECT_IDENTITY), data);
      return null;
    }
  }

  /**
   * Low and High are parsed from their string form; e.g. Low 0 and High 1 give BasePermissions(0,
   * 1). If either is missing (parsed as "null") or arrives as a Double such as 5.0 (text "5.0"),
   * parsing fails and both halves fall back to 0, not just the faulty one.
   */
  @SuppressWarnings("unchecked")
  private BasePermissions resolveBasePermissions(Map<String, Object> data) {
    Object raw = data.get("BasePermissions");
    if (!(raw instanceof Map)) {
      log.debug("Role definition is missing or has invalid BasePermissions field, defaulting to BasePermissions(0,0). [class={}, objectIdentity={}, data={}]",
                  raw == null ? "null" : raw.getClass().getName(), data.get(OBJECT_IDENTITY), data);
      return new BasePermissions(0L, 0L);
    }
    Map basePermissionsMap = (Map) raw;
    try {
      return new BasePermissions(Long.parseLong("" + basePermissionsMap.get("Low")),
                                 Long.parseLong("" + basePermissionsMap.get("High")));
    } catch (NumberFormatException e) {
      log.debug("Role definition BasePermissions has missing/non-numeric Low or High value, defaulting to BasePermissions(0,0). [basePermissions={}, objectIdentity={}, data={}]",
                  basePermissionsMap, data.get(OBJECT_IDENTITY), data);
      return new BasePermissions(0L, 0L);
    }
  }

  /**
   * Parses the string form of the value, so Integer 5 gives 5, while Double 5.0 (text "5.0") or a
   * missing field (text "null") throws NumberFormatException and yields defaultValue.
   */
  private int parseRoleDefinitionInt(Map<String, Object> data, String field, int defaultValue) {
    Object raw = data.get(field);
    try {
      return Integer.parseInt("" + raw);
    } catch (NumberFormatException e) {
      log.debug("Role definition field {} is missing or non-numeric, defaulting to {}. [value={}, objectIdentity={}, data={}]",
                  field, defaultValue, raw, data.get(OBJECT_IDENTITY), data);
      return defaultValue;
    }
  }

  /**
   * isSiteAdmin defaults to false when the key is absent and is cast directly otherwise. Groups
   * nested under "Groups" are built with buildGroup, which also builds each group's own users, and
   * are added after the user is created.
   */
  @SuppressWarnings("unchecked")
  private SharepointUser buildUser(Map<String, Object> data) {
    final SharepointUser user = new SharepointUser.Builder() {{
      final String objectIdentity = (String) data.get(OBJECT_IDENTITY);
      id = SharepointUtil.removeGuidFromObjectIdentity(objectIdentity);
      loginName = (String) data.get("LoginName");
      if (StringUtils.isBlank(loginName)) {
        loginName = (String) data.get("Name");
      }
      title = (String) data.get("Title");
      isSiteAdmin = (Boolean) data.getOrDefault("IsSiteAdmin", false);
      principalType = resolvePrincipalType(data, "user");
      userId = (Integer) data.get("Id");
    }}.create();
    // "Groups" is optional: an absent map or an absent "_Child_Items_" list leaves the user with
    // no groups added.
    final Map<String, Object> groupsMap = (Map<String, Object>) data.get("Groups");
    final List<Map<String, Object>> groupCollection;
    if (groupsMap != null) {
      groupCollection = (List<Map<String, Object>>) groupsMap.get("_Child_Items_");
      if (groupCollection != null) {
        for (final Map<String, Object> groupData : groupCollection) {
          user.addGroup(buildGroup(groupData));
        }
      }
    }
    return user;
  }

  /**
   * Hands each admin to the consumer as it is built instead of returning a list; nothing is passed
   * on when ACL fetching is disabled.
   */
  public void getSiteCollectionAdmins(String siteCollectionUrl, String siteCollectionObjectIdentity, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) throws SharePointClientException {
    if (!aclFetchingEnabled) {
      return;
    }
    processQueryGetSiteCollectionAdmins(siteCollectionUrl, siteCollectionObjectIdentity, usersAndGroupsConsumer);
  }

  /**
   * Admins come back as list items, so each item's kind is decided by its content type name rather
   * than by a PrincipalType from the service. The item map is mutated in place before building.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void processQueryGetSiteCollectionAdmins(String siteCollectionUrl, String siteCollectionObjectIdentity, Consumer<SharepointSecurityObject> usersAndGroupsConsumer) throws SharePointClientException {
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetSiteAdmins(siteCollectionObjectIdentity);

    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);

      final List responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      // The scan does not stop at a match, so when several rows are typed "SP.ListItemCollection"
      // the last one wins; every map row is still passed to the error helper.
      Optional<Map> responseContents = Optional.empty();
      for (final Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          final Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
          if ("SP.ListItemCollection".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }
      // No item collection in the response means the consumer is never called and the method
      // returns normally.
      if (!responseContents.isPresent()) {
        // No site collection admins details returned by the processQueryGetSiteAdmins call
        return;
      }
      final List<Map<String, Object>> data = (List<Map<String, Object>>) responseContents.get().get("_Child_Items_");
      // A collection row without "_Child_Items_" is treated as a failure, and the whole response
      // list is put in the exception message.
      if (data == null) {
        throw new SharepointRuntimeException("Could not processQueryGetSiteCollectionAdmins for siteCollectionUrl="
                + siteCollectionUrl + ", responseList=" + responseList);
      }
      for (Map<String, Object> securityObj : data) {
        // The owning list's identity is derived from the item's own identity, because a content
        // type id lookup is scoped to that list.
        final String listObjectIdentity = SharepointUtil.getListObjectIdentityFromListItemObjectIdentity((String) securityObj.get("_ObjectIdentity_"));
        final String contentTypeName = getContentTypeFromListItemData(siteCollectionUrl, siteCollectionUrl, listObjectIdentity, securityObj);
        // Only the name "Person", in any case, makes a user; any other name, including null or the
        // empty string cached for an unknown id, makes a group.
        if ("Person".equalsIgnoreCase(contentTypeName)) {
          // PrincipalType is written into the item map before building, so resolvePrincipalType
          // reads this value rather than whatever the list item carried.
          securityObj.put("PrincipalType", SharepointPrincipalType.USER.getValue());
          usersAndGroupsConsumer.accept(buildUser(securityObj));
        } else {
          securityObj.put("PrincipalType", SharepointPrincipalType.SECURITY_GROUP.getValue());
          usersAndGroupsConsumer.accept(buildGroup(securityObj));
        }
      }
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetSiteCollectionAdmins with siteCollectionUrl={}", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }

  /** Returns the content type name for a specific ID
   *
   * @param contentTypeId ID of the content type to look for
   * @param listObjectIdentity Object identity of the list object to look in
   * @return the content type name, if present
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Optional<String> getContentTypeName(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity) throws SharePointClientException {
    // Each argument is checked for null before any digest or HTTP work, and each check fails with
    // status 400.
    if (siteCollectionUrl == null) {
      throw new SharePointClientException(400, "Site collection URL cannot be null");
    }
    if (siteUrl == null) {
      throw new SharePointClientException(400, "Site URL cannot be null");
    }
    if (contentTypeId == null) {
      throw new SharePointClientException(400, "Content type ID cannot be null");
    }
    if (listObjectIdentity == null) {
      throw new SharePointClientException(400, "List object identity cannot be null");
    }

    // The digest, extra headers and cookies come from the site collection, while the request is
    // posted to the site's own endpoint.
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);
    final String payload = SharepointCSOMUtil.getProcessQueryGetContentName(contentTypeId, listObjectIdentity);
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      final List responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("application/json")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      if (responseList == null) {
        log.warn("Received null response from SharePoint for content type name request: {}", url);
        return Optional.empty();
      }

      // Like the admin scan, the last row typed "SP.ContentType" wins, and every map row is still
      // passed to the error helper first.
      Optional<Map> responseContents = Optional.empty();
      for (final Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          final Map possibleResponseContents = (Map) nextResponseRow;
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);
          if ("SP.ContentType".equals(possibleResponseContents.get("_ObjectType_"))) {
            responseContents = Optional.of(possibleResponseContents);
          }
        }
      }

      if (!responseContents.isPresent()) {
        return Optional.empty();
      }
      final Map data = (Map) responseContents.get();
      // A missing Name key gives an empty result; a Name key present with a null value also ends
      // as empty through ofNullable.
      if (!data.containsKey("Name")) {
        return Optional.empty();
      }
      log.info("Looked up content type id {} and matched it to name {}", contentTypeId, data.get("Name"));
      return Optional.ofNullable((String) data.get("Name"));
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetListItemMetadata with listID={}", listObjectIdentity, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }

  /** Returns a content type name from list item data.
   * Can return the name straight from the data field ContentType, or look up the name from the ID via ContentTypeId
   *
   * @param siteCollectionUrl URL of the site collection
   * @param siteUrl URL of the site
   * @param listObjectIdentity Object identity of the list the item is in
   * @param data list item data returned by Sharepoint API
   * @return Name of the contentType, if present/can be looked up
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private String getContentTypeFromListItemData(String siteCollectionUrl, String siteUrl,
                                                String listObjectIdentity, Map<String, Object> data) throws SharePointClientException {
    // The name embedded in "ContentType" is preferred; only if it is absent or not a map with
    // "Name" is "ContentTypeId.StringValue" looked up, and a blank id is never looked up. When
    // neither source gives a name, the result is null.
    String contentTypeName = null;
    if (data.containsKey("ContentType")) {
      final Object contentTypeObj = data.get("ContentType");
      if (contentTypeObj instanceof Map) {
        final Map contentTypeMap = (Map) contentTypeObj;
        if (contentTypeMap.containsKey("Name")) {
          contentTypeName = (String) contentTypeMap.get("Name");
        }
      }
    }
    if (contentTypeName == null && data.containsKey("ContentTypeId")) {
      final Object contentTypeIdObj = data.get("ContentTypeId");
      if (contentTypeIdObj instanceof Map) {
        final Map<String, Object> contentTypeIdMap = (Map<String, Object>) contentTypeIdObj;
        if (contentTypeIdMap.containsKey("StringValue")) {
          final String contentTypeId = (String) contentTypeIdMap.get("StringValue");
          if (StringUtils.isNotBlank(contentTypeId)) {
            contentTypeName = getContentTypeNameCache(siteCollectionUrl, siteUrl, contentTypeId, listObjectIdentity);
          }
        }
      }
    }
    return contentTypeName;
  }

  /** Uses cache to get content type name from id.
   * Will perform a lookup by calling the SharePoint API, if the ID is not already cached.
   *
   * @param contentTypeId ID of the content type
   * @param listObjectIdentity Object identity of the list the item is in
   * @return the name of the content type
   */
  private String getContentTypeNameCache(String siteCollectionUrl, String siteUrl, String contentTypeId, String listObjectIdentity) throws SharePointClientException {
    // The cache is keyed by content type id alone, so the same id seen in another list or site
    // reuses the name stored for the first lookup. The loader maps an absent name to an empty
    // string, so it never yields null, and callers get "" for an id that could not be matched.
    try {
      final String contentTypeName = contentTypeCache.get(
              contentTypeId,
              () -> getContentTypeName(siteCollectionUrl, siteUrl, contentTypeId, listObjectIdentity).orElse(""));
      return contentTypeName;
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.error("Could not get content type name of content type ID {}", contentTypeId, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }

}
