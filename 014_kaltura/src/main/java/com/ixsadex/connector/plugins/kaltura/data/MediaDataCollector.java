/*
 * Turns Kaltura media entries into indexable documents and lists the entry IDs to fetch.
 * processIds pages through the entry listing by creation time and feeds each ID to a consumer.
 * getData then resolves one ID into a DataFiltered, DataNotFound or DataFound result. For a found
 * entry, it joins the entry's fields with its categories and first custom metadata record, and
 * builds an ACL. The ACL covers category members, users entitled on the entry and the publisher
 * administrators, whose set is fetched once and then reused by this instance.
 */
package com.ixsadex.connector.plugins.kaltura.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.kaltura.client.types.APIException;
import com.kaltura.client.types.BaseUser;
import com.kaltura.client.types.Category;
import com.kaltura.client.types.CategoryEntry;
import com.kaltura.client.types.CategoryEntryFilter;
import com.kaltura.client.types.CategoryFilter;
import com.kaltura.client.types.CategoryUser;
import com.kaltura.client.types.CategoryUserFilter;
import com.kaltura.client.types.MediaEntry;
import com.kaltura.client.types.MediaEntryFilter;
import com.kaltura.client.types.Metadata;
import com.kaltura.client.types.MetadataFilter;
import com.kaltura.client.types.UserFilter;
import com.kaltura.client.types.UserRole;
import com.kaltura.client.types.UserRoleFilter;
import com.ixsadex.connector.plugins.kaltura.config.ConfigWrapper;
import com.ixsadex.connector.plugins.kaltura.data.entity.Data;
import com.ixsadex.connector.plugins.kaltura.data.entity.DataFiltered;
import com.ixsadex.connector.plugins.kaltura.data.entity.DataFound;
import com.ixsadex.connector.plugins.kaltura.data.entity.DataNotFound;
import com.ixsadex.connector.plugins.kaltura.retrievers.Retrievers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Slf4j
public class MediaDataCollector {
  /**
   * Largest number of entries one listing call is asked for; a page of exactly this size is taken
   * to mean more entries remain.
   */
  public static final int API_LIMIT = 10000;
  private static final String PUBLISHER_ADMINS_ROLE = "Publisher Administrator";
  private static final String ENTRY_ID_NOT_FOUND = "ENTRY_ID_NOT_FOUND";
  /**
   * Shared Jackson mapper that converts entries to maps and nested values to JSON strings.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private final Retrievers retrievers;
  private final String filteredName;
  private final List<String> excludedIds;
  private final DocumentBuilder xmlParser;

  /**
   * Lazily filled on the first getAcls call and never refreshed, so later role changes are not
   * seen by this instance.
   */
  private Set<String> publisherAdmins;

  @Inject
  public MediaDataCollector(Retrievers retrievers, ConfigWrapper config, DocumentBuilder xmlParser) {
    this.retrievers = retrievers;
    this.filteredName = config.getFilteredName();
    this.excludedIds = config.getExcludedIds();
    this.xmlParser = xmlParser;
  }

  public Data getData(String mediaEntryId) throws DataRetrievalException {
    // Excluded IDs are rejected before any API call is made.
    if (excludedIds != null && excludedIds.contains(mediaEntryId)) {
      return new DataFiltered();
    }

    final MediaEntry entry;
    try {
      entry = retrievers.mediaEntry(mediaEntryId);
    } catch (APIException e) {
      // Only the ENTRY_ID_NOT_FOUND code maps to DataNotFound; every other API error aborts this
      // entry with DataRetrievalException.
      if (ENTRY_ID_NOT_FOUND.equals(e.getCode())) {
        return new DataNotFound();
      } else {
        throw new DataRetrievalException("Error while fetching MediaEntry object.", e);
      }
    }

    // A configured name filter is a plain case-sensitive substring test on the fetched entry name.
    if (filteredName != null && !entry.getName().contains(filteredName)) {
      return new DataFiltered();
    }

    // The comma-joined category ID string is fetched once and reused for both the category details
    // and the ACL lookup.
    String categoryIds = getCategoryIds(mediaEntryId);
    Map<String, Object> fields = getFields(entry, getCategories(categoryIds), getMetadata(entry.getId()));
    String[] acls = getAcls(categoryIds, mediaEntryId);

    return new DataFound(fields, acls);
  }

  private Map<String, String> getMetadata(String id) throws DataRetrievalException {
    MetadataFilter filter = new MetadataFilter();
    filter.setObjectIdEqual(id);
    List<String> metadataList = retrievers.metadataList(filter, Metadata::getXml);
    // Only the first metadata record is parsed; an empty list or blank XML yields an empty map
    // rather than an error.
    if (metadataList.isEmpty() || StringUtils.isBlank(metadataList.get(0))) {
      return Map.of();
    }
    try {
      return parseMetadataXml(metadataList.get(0));
    } catch (IOException | SAXException e) {
      throw new DataRetrievalException("Cannot parse metadata of media id: " + id, e);
    }
  }

  /**
   * Maps each child node of the root element to its text content, so every direct child node
   * becomes an entry, and a repeated node name keeps its last value.
   */
  private Map<String, String> parseMetadataXml(String xml) throws IOException, SAXException {
    Map<String, String> fields = new HashMap<>();
    Document document = xmlParser.parse(new InputSource(new StringReader(xml)));
    NodeList metadata = document.getDocumentElement().getChildNodes();
    for (int i = 0; i < metadata.getLength(); i++) {
      Node element = metadata.item(i);
      fields.put(element.getNodeName(), element.getTextContent());
    }
    return fields;
  }

  private List<Category> getCategories(String categoryIds) throws DataRetrievalException {
    // With no categories, no category request is made and the category fields become empty lists.
    if (StringUtils.isBlank(categoryIds)) {
      return new ArrayList<>();
    }
    CategoryFilter filter = new CategoryFilter();
    filter.setIdIn(categoryIds);
    return retrievers.categoryList(filter, c -> c);
  }

  public void processIds(Consumer<String> consumer) throws DataRetrievalException {
    MediaEntryFilter filter = new MediaEntryFilter();
    // Excluded IDs are also pushed into the API filter, so they are not listed here at all.
    if (excludedIds != null) {
      filter.setIdNotIn(String.join(",", excludedIds));
    }
    filter.setNameLike(filteredName);
    //order by "created at" ascending to be able to check limit of max (10000) items returned
    filter.setOrderBy("+createdAt");
    // Each pass lists up to API_LIMIT entries ordered by ascending createdAt and sends their IDs
    // to the consumer. A full page moves the createdAt lower bound to the largest timestamp seen.
    // Example: if 10000 entries come back and the newest has createdAt 500, the next pass asks for
    // createdAt >= 500. Because the bound is inclusive, entries stamped exactly 500 are listed and
    // sent again. A page of 9999 or fewer, including an empty one, ends the loop before getAsLong
    // is reached.
    boolean hasMore;
    do {
      //fetch up to API_LIMIT media entries
      List<MediaData> mediaList = new ArrayList<>(retrievers.mediaList(filter,
          e -> new MediaData(e.getId(), e.getCreatedAt()), API_LIMIT));
      OptionalLong lastCreatedAt = mediaList.stream().mapToLong(m -> m.createdAt).max();

      // send the media ids to the pipeline
      mediaList.stream().map(m -> m.id).forEach(consumer);
      // check Kaltura limit of max number of items returned
      if (mediaList.size() == API_LIMIT) {
        // set the filter to fetch further objects with createdAt greater than or equal to the last one
        filter.setCreatedAtGreaterThanOrEqual(lastCreatedAt.getAsLong());
        hasMore = true;
      } else {
        hasMore = false;
      }
    } while (hasMore);
  }

  private String[] getAcls(String categoryIds, String mediaEntryId) throws DataRetrievalException {
    // A set merges the three user sources, so a user who is both a category member and entitled on
    // the entry appears once.
    Set<String> acls = new HashSet<>(retrieveCategoryUsers(categoryIds));
    acls.addAll(retrieveEntryUsers(mediaEntryId));
    if (publisherAdmins == null) {
      Integer roleId = retrieveRoleId(PUBLISHER_ADMINS_ROLE);
      publisherAdmins = retrieveUsersOfRoleId(roleId);
    }
    acls.addAll(publisherAdmins);
    return acls.toArray(new String[0]);
  }

  private Map<String, Object> getFields(MediaEntry me, List<Category> categories, Map<String, String> metadata) {
    // Jackson turns the entry's properties into a mutable map, which is then cleaned and flattened
    // in place.
    Map<String, Object> fields = objectMapper.convertValue(me, new TypeReference<Map<String, Object>>() {});
    removeRelatedObjects(fields);
    for (Map.Entry<String, Object> entry : fields.entrySet()) {
      try {
        // Replacing values of existing keys during iteration leaves the key set unchanged. A value
        // that cannot be serialised becomes an "ERROR: ..." string instead of failing the whole
        // entry.
        fields.put(entry.getKey(), convertNestedObjects(entry.getValue()));
      } catch (JsonProcessingException e) {
        fields.put(entry.getKey(), String.format("ERROR: %s", e.getMessage()));
        logger.error(String.format("Could not add field %s:%s", entry.getKey(), entry.getValue()), e);
      }
    }
    // Categories are sorted by ID so the four category lists stay aligned by index. For example,
    // IDs [7, 3] become [3, 7], and category_name[0] is the name of category 3.
    categories = categories.stream().sorted(Comparator.comparingInt(Category::getId)).collect(Collectors.toList());
    fields.put("category_id", categories.stream().map(Category::getId).collect(Collectors.toList()));
    fields.put("category_name", categories.stream().map(Category::getName).collect(Collectors.toList()));
    fields.put("category_fullName", categories.stream().map(Category::getFullName).collect(Collectors.toList()));
    fields.put("category_owner", categories.stream().map(Category::getOwner).collect(Collectors.toList()));
    // Metadata keys are prefixed, so an element named Author becomes field metadata_Author and
    // cannot overwrite an entry property.
    metadata.forEach((k, v) -> fields.put("metadata_" + k, v));
    return fields;
  }

  /**
   * Maps become single JSON strings and lists become lists of JSON strings, one per element, so a
   * list ["a"] becomes a list holding the quoted string "\"a\"". Other values pass through
   * unchanged.
   */
  private Object convertNestedObjects(Object field) throws JsonProcessingException {
    if (field instanceof Map) {
      return objectMapper.writeValueAsString(field);
    } else if (field instanceof List) {
      List<Object> outputList = new ArrayList<>();
      for (Object element : ((List<?>) field)) {
        outputList.add(objectMapper.writeValueAsString(element));
      }
      return outputList;
    }
    return field;
  }

  //recursively remove "relatedObjects"
  private void removeRelatedObjects(Object field) {
    // Removing the key before recursing into the values means the removed subtree is never walked.
    if (field instanceof Map) {
      Map<String, Object> mapField = (Map<String, Object>) field;
      mapField.remove("relatedObjects");
      mapField.values().forEach(this::removeRelatedObjects);
    }
    if (field instanceof List) {
      ((List<?>) field).forEach(this::removeRelatedObjects);
    }
  }

  private Integer retrieveRoleId(String roleName) throws DataRetrievalException {
    UserRoleFilter filter = new UserRoleFilter();
    filter.setNameEqual(roleName);
    List<Integer> ids;
    try {
      ids = retrievers.userRoleList(filter, UserRole::getId);
    } catch (Exception ex) {
      throw new DataRetrievalException(
          "Please ensure the account you are trying to index with has the the `View Only` setting under the `Account Settings` permission list. No further permissions are needed for indexing.");
    }
    if (ids.isEmpty()) {
      throw new DataRetrievalException("Found no role id for role name '" + roleName + "'");
    } else {
      // When several roles share the name, the first returned ID is used.
      return ids.get(0);
    }
  }

  private Set<String> retrieveUsersOfRoleId(Integer roleId) throws DataRetrievalException {
    UserFilter filter = new UserFilter();
    filter.setRoleIdsEqual(roleId.toString());
    return retrievers.userList(filter, BaseUser::getId).stream().collect(Collectors.toSet());
  }

  private String getCategoryIds(String entryId) throws DataRetrievalException {
    CategoryEntryFilter filter = new CategoryEntryFilter();
    filter.setEntryIdEqual(entryId);
    // Category IDs are joined with commas, for example 3 and 7 become "3,7", the form expected by
    // the idIn and categoryIdIn filters.
    return retrievers.categoryEntryList(filter, CategoryEntry::getCategoryId).stream()
        .map(Object::toString)
        .collect(Collectors.joining(","));
  }

  private List<String> retrieveCategoryUsers(String categoryIds) throws DataRetrievalException {
    if (StringUtils.isBlank(categoryIds)) {
      return new LinkedList<>();
    }
    CategoryUserFilter filter = new CategoryUserFilter();
    filter.setCategoryIdIn(categoryIds);
    return retrievers.categoryUserList(filter, CategoryUser::getUserId);
  }

  private Set<String> retrieveEntryUsers(String mediaEntryId) throws DataRetrievalException {
    final MediaEntry entry;
    try {
      // The entry is fetched again here, separately from the fetch in getData, and here an
      // ENTRY_ID_NOT_FOUND error is wrapped like any other.
      entry = retrievers.mediaEntry(mediaEntryId);
    } catch (APIException e) {
      throw new DataRetrievalException("Error while fetching MediaEntry object.", e);
    }
    Set<String> entryUsers = new HashSet<>();
    // The edit, publish and view entitlement lists are merged after skipping null or blank values.
    // Each one is split on commas without trimming, so "u1,u2" adds u1 and u2.
    Stream.of(entry.getEntitledUsersEdit(), entry.getEntitledUsersPublish(), entry.getEntitledUsersView())
        .filter(Objects::nonNull)
        .filter(s -> !s.trim().isEmpty())
        .flatMap(s -> Arrays.stream(s.split(",")))
        .forEach(entryUsers::add);
    return entryUsers;
  }

  /**
   * Holds just the ID and creation time from a listed entry, so processIds can send the ID on and
   * compute the next createdAt bound.
   */
  private static class MediaData {
    private final String id;
    private final long createdAt;

    public MediaData(String id, long createdAt) {
      this.id = id;
      this.createdAt = createdAt;
    }
  }
}
