package com.ixsadex.connector.plugins.sitecore.model;

import com.ixsadex.connector.plugins.sitecore.util.SiteCoreConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SiteCore item as the REST service returns it: its fields (system fields such as ItemID and
 * ItemPath, the template's fields and, with includeMetadata, the per-field "metadata" section)
 * plus the response headers that describe it.
 */
public class SiteCoreItem {

  private final Map<String, Object> fields;
  private final Map<String, Object> headers;

  private SiteCoreItem(Map<String, Object> fields, Map<String, Object> headers) {
    this.fields = fields;
    this.headers = headers;
  }

  /**
   * Builds an item from the response JSON and the headers the client collected (ContentLength).
   */
  public static SiteCoreItem transform(Map<String, Object> itemJson, Map<String, Object> headers) {
    return new SiteCoreItem(
        itemJson == null ? Collections.emptyMap() : new LinkedHashMap<>(itemJson),
        headers == null ? Collections.emptyMap() : new LinkedHashMap<>(headers));
  }

  /**
   * Every field of the item as returned, the "metadata" section included.
   */
  public Map<String, Object> getFields() {
    return Collections.unmodifiableMap(fields);
  }

  /**
   * The "metadata" section: field name to its metadata (its "Type" among others); empty when the
   * item was read without includeMetadata.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getMetadata() {
    Object metadata = fields.get(SiteCoreConstants.METADATA_FIELD);
    return metadata instanceof Map ? (Map<String, Object>) metadata : Collections.emptyMap();
  }

  /**
   * The type name of a field from the metadata section, or null when the item has none for it.
   */
  public String getFieldType(String fieldName) {
    Object fieldMetadata = getMetadata().get(fieldName);
    if (fieldMetadata instanceof Map) {
      Object type = ((Map<?, ?>) fieldMetadata).get(SiteCoreConstants.TYPE_FIELD);
      return type == null ? null : type.toString();
    }
    return null;
  }

  public String getItemId() {
    return getString(SiteCoreConstants.ITEM_ID);
  }

  public String getItemPath() {
    return getString(SiteCoreConstants.ITEM_PATH_FIELD);
  }

  /**
   * The service sends "True" or "False".
   */
  public boolean hasChildren() {
    return Boolean.parseBoolean(getString(SiteCoreConstants.HAS_CHILDREN));
  }

  public String getMediaItemURL() {
    return getString(SiteCoreConstants.ITEM_MEDIA_URL_FIELD);
  }

  public String getMimeType() {
    return getString(SiteCoreConstants.ITEM_MIME_TYPE);
  }

  public String getDisplayName() {
    return getString(SiteCoreConstants.ITEM_DISPLAY_NAME);
  }

  public String getExtension() {
    return getString(SiteCoreConstants.ITEM_EXTENSION);
  }

  /**
   * A media item's "Size" field (the bytes of its media); for other items the response's
   * Content-Length, -1 when neither is known.
   */
  public long getSize() {
    Long size = toLong(fields.get(SiteCoreConstants.ITEM_SIZE));
    if (size == null) {
      size = toLong(headers.get(SiteCoreConstants.ITEM_CONTENT_LENGTH));
    }
    return size == null ? -1 : size;
  }

  private String getString(String key) {
    Object value = fields.get(key);
    return value == null ? null : value.toString();
  }

  private static Long toLong(Object value) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof String && !((String) value).trim().isEmpty()) {
      try {
        return Long.parseLong(((String) value).trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return String.format("SiteCoreItem[%s, %s]", getItemId(), getItemPath());
  }
}
