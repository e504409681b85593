/*
 * Holds the fixed strings the SiteCore connector shares: REST path segments and query parameter
 * names, login and cookie names, metadata and system field keys, and SiteCore field type names.
 * The class has only static members and a private constructor, so it cannot be instantiated from
 * outside.
 */
package com.ixsadex.connector.plugins.sitecore.util;

/**
 * SiteCore constants
 */
public class SiteCoreConstants {
  /**
   * REST_API_PATH below begins with this same segment.
   */
  public final static String SITE_CORE_PATH = "/sitecore";
  /**
   * Each path constant starts with a slash, so pieces can be joined without adding separators.
   */
  public final static String REST_API_PATH = "/sitecore/api/ssc";
  public final static String LOGIN_PATH = "/auth/login";
  public final static String ITEM_PATH = "/item";
  public final static String CHILDREN_PATH = "/children";
  /**
   * The value contains a space. SiteCoreHelper.isMediaItem treats any item whose path contains
   * this text, anywhere and case-sensitively, as a media item.
   */
  public final static String MEDIA_LIBRARY_PATH = "/media library";

  public final static String MEDIA_EXTENSION = ".ashx";
  /**
   * These are query parameter names rather than values.
   */
  public final static String PATH_PARAMETER = "path";
  public final static String FIELDS_PARAMETER = "fields";
  public final static String INCLUDE_METADATA_PARAMETER = "includeMetadata";
  public final static String INCLUDE_STANDARD_TEMPLATE_FIELDS_PARAMETER = "includeStandardTemplateFields";
  public final static String DATABASE = "database";

  public final static String SITE_CORE_DOMAIN = "sitecore";
  public final static String DOMAIN = "domain";
  public final static String USERNAME = "username";

  /**
   * This is the name of the ASP.NET forms authentication cookie.
   */
  public final static String COOKIE_NAME = ".ASPXAUTH";

  public final static String TOKEN = "token";

  /**
   * SiteCoreHelper.getType reads this metadata key. Its value must exactly equal a Type constant
   * name, or the item is treated as UNKNOWN.
   */
  public final static String MSG_TYPE = "type";

  public final static String SITECORE_CHECKPOINT_PREFIX = "sitecore_checkpoint_";
  public final static String ITEM_ID = "ItemID";
  public final static String HAS_CHILDREN = "HasChildren";

  public final static String NO_ITEM_PATH_FOUND = "No item path found";

  //system fields
  public final static String ITEM_PATH_FIELD = "ItemPath";
  /**
   * The key is spelled ItemMedialUrl, and anything reading or writing it must use that exact text.
   */
  public final static String ITEM_MEDIA_URL_FIELD = "ItemMedialUrl";
  public final static String PARENT_ITEM_FIELD = "parentItem";
  public final static String PARENT_ITEM_PATH_FIELD = "parentItemPath";
  public final static String METADATA_FIELD = "metadata";
  public final static String TYPE_FIELD = "Type";
  public final static String FETCH_TIME_UTC = "FetchTimeUtc";
  public final static String IS_INITIAL_ITEM = "IsInitialItem";
  public final static String ITEM_SIZE = "Size";
  public final static String ITEM_CONTENT_LENGTH = "ContentLength";
  /**
   * Unlike the neighbouring keys, this value contains a space.
   */
  public final static String ITEM_MIME_TYPE = "Mime Type";
  public final static String ITEM_EXTENSION = "Extension";
  public final static String ITEM_DISPLAY_NAME = "DisplayName";

  /**
   * Field type names keep their written capitalisation. Where both forms exist, the _LOWER
   * constant holds the lower-case spelling, so a case-sensitive comparison must check both.
   */
  public final static String CHECKBOX_FIELD_TYPE = "Checkbox";
  public final static String CHECKBOX_FIELD_TYPE_LOWER = "checkbox";
  public final static String DATE_FIELD_TYPE = "Date";
  public final static String DATETIME_FIELD_TYPE = "Datetime";
  public final static String DATETIME_FIELD_TYPE_LOWER = "datetime";
  public final static String INTEGER_FIELD_TYPE = "Integer";
  public final static String NUMBER_FIELD_TYPE = "Number";
  public final static String PASS_FIELD_WORD_TYPE = "Password";
  public final static String RICH_TEXT_FIELD_TYPE = "Rich Text";
  public final static String SINGLE_LINE_TEXT_FIELD_TYPE = "Single-Line Text";
  public final static String DROPLIST_FIELD_TYPE = "Droplist";
  public final static String GROUPED_DROPLIST_FIELD_TYPE = "Grouped Droplist";
  public final static String GENERAL_LINK_FIELD_TYPE = "General Link";
  public final static String GENERAL_LINK_WITH_SEARCH_FIELD_TYPE = "General Link with Search";
  public final static String ICON_FIELD_TYPE = "Icon";
  public final static String JSON_FIELD_TYPE = "JSON";
  public final static String SITECORE_USER_FIELD_TYPE = "Sitecore User";
  public final static String DATASOURCE_FIELD_TYPE = "Datasource";
  public final static String INTERNAL_LINK_FIELD_TYPE = "Internal Link";
  public final static String PAGE_PREVIEW_FIELD_TYPE = "Page Preview";
  public final static String QUERY_BUILDER_FIELD_TYPE = "Query Builder";
  public final static String QUERY_DATASOURCE_FIELD_TYPE = "Query Datasource";
  public final static String TEMPLATE_FIELD_SOURCE_FIELD_TYPE = "Template Field Source";
  public final static String THUMBNAIL_FIELD_TYPE = "Thumbnail";
  public final static String MESSAGE_TEXT_FIELD_TYPE = "Message Text";
  public final static String MESSAGE_TEXT_LINE_FIELD_TYPE = "Message Text Line";
  /**
   * These lower-case names have no capitalised counterpart in this class.
   */
  public final static String HTML_FIELD_TYPE = "html";
  public final static String LINK_FIELD_TYPE = "link";
  public final static String MEMO_FIELD_TYPE = "memo";
  public final static String SERVER_FILE_FIELD_TYPE = "server file";
  public final static String TEXT_FIELD_TYPE = "text";
  public final static String FILE_DROP_AREA_FIELD_TYPE = "File Drop Area";
  public final static String FILE_FIELD_TYPE = "File";
  public final static String IMAGE_FIELD_TYPE = "Image";
  public final static String MULTI_LINE_TEXT_FIELD_TYPE = "Multi-Line Text";
  public final static String VERSION_IDENTITY_FIELD_TYPE = "Version Identity";
  public final static String VERSION_LINK_FIELD_TYPE = "Version Link";
  public final static String IFRAME_FIELD_TYPE = "IFrame";
  public final static String ATTACHMENT_FIELD_TYPE = "Attachment";
  public final static String CUSTOM_FIELD_TYPE = "Custom";
  public final static String RENDERING_DATASOURCE_FIELD_TYPE = "Rendering Datasource";
  public final static String RULES_FIELD_TYPE = "Rules";
  public final static String SECURITY_FIELD_TYPE = "Security";
  public final static String LOOKUP_FIELD_TYPE = "lookup";
  public final static String VALUE_LOOKUP_FIELD_TYPE = "valuelookup";
  public final static String COLLECTION_MULTILIST_FIELD_TYPE = "Collection Multilist";
  public final static String WORD_DOCUMENT_FIELD_TYPE = "Word Document";
  public final static String TRACKING_FIELD_TYPE = "Tracking";
  public final static String LAYOUT_FIELD_TYPE = "Layout";
  public final static String LAYOUT_FIELD_TYPE_LOWER = "layout";
  public final static String SECURITY_FIELD_TYPE_LOWER = "security";
  public final static String CHECKLIST_FIELD_TYPE = "Checklist";
  public final static String CHECKLIST_FIELD_TYPE_LOWER = "checklist";
  public final static String GROUPED_DROPLINK_FIELD_TYPE = "Grouped Droplink";
  public final static String MULTILIST_FIELD_TYPE = "Multilist";
  public final static String MULTILIST_WITH_SEARCH_FIELD_TYPE = "Multilist with Search";
  public final static String TREELIST_FIELD_TYPE = "Treelist";
  public final static String TREELIST_EX_FIELD_TYPE = "TreelistEx";
  public final static String DROPLINK_FIELD_TYPE = "Droplink";
  public final static String DROPTREE_FIELD_TYPE = "Droptree";
  public final static String REFERENCE_FIELD_TYPE = "reference";
  public final static String TREE_FIELD_TYPE = "tree";
  public final static String TREE_LIST_FIELD_TYPE = "tree list";
  public final static String TREE_LIST_WITH_SEARCH_FIELD_TYPE = "Treelist with Search";
  public final static String ATTACHMENT_FIELD_TYPE_LOWER = "attachment";
  public final static String NAME_LOOKUP_VALUE_LIST_FIELD_TYPE = "Name Lookup Value List";
  public final static String NAME_VALUE_LIST_FIELD_TYPE = "Name Value List";
  public final static String TRISTATE_FIELD_TYPE = "Tristate";
  /**
   * SiteCoreHelper.loadDefaultFieldTypes returns this as a single-element list when the field type
   * resource cannot be opened.
   */
  public final static String UNKNOWN_FIELD_TYPE = "unknown";

  /**
   * The private constructor keeps this class a holder of constants only.
   */
  private SiteCoreConstants() {

  }
}
