/*
 * Holds the string keys, type tags, Microsoft Graph OData names and status messages that the
 * OneDrive connector classes share. For example, DefaultOneDriveClient compares page URLs with
 * INITIAL_REQUEST, and OneDrivePlugin builds the principal field name from PRINCIPAL_FIELD.
 */
package com.ixsadex.connector.plugins.onedrive;

public class OneDriveConstants {
  private OneDriveConstants() {}

  public static final String METADATA_TYPE_KEY = "type";
  public static final String USER_TYPE = "user";
  public static final String GROUP_TYPE = "group";
  public static final String DRIVE_ID = "driveId";

  public static final String TYPE_FIELD = "AC_TYPE";
  public static final String LABEL_FIELD = "AC_LABEL";
  public static final String PRINCIPAL_FIELD = "principal";
  public static final String USER_PAGE_TYPE = "user_page";
  public static final String DRIVE_PAGE_TYPE = "drive_page";
  public static final String DRIVE_ITEM_FILE_TYPE = "file";
  public static final String DRIVE_ITEM_FOLDER_TYPE = "folder";
  public static final String DRIVE_TYPE_FIELD = "item_type";
  public static final String WEB_URL_FIELD = "webUrl";
  public static final String SIZE_FIELD = "size";
  public static final String DISPLAY_NAME = "displayName";
  /**
   * A dotted path into a permission's nested grantedTo user object, not a single flat key.
   */
  public static final String GRANTED_TO = "grantedTo.user.id";

  public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
  /**
   * Names of the OData annotations Graph puts on a delta page: the next-page link while more pages
   * remain, and the delta link once the final page is reached.
   */
  public static final String NEXT_LINK = "@odata.nextLink";
  public static final String DELTA_LINK = "@odata.deltaLink";
  public static final String VALUE = "value";
  public static final String ID = "id";

  public static final String API_VERSION = "v1.0";
  public static final String PAGE_LINK = "page_link";
  /**
   * Sentinel page URL: DefaultOneDriveClient swaps it for the first delta request instead of
   * sending it.
   */
  public static final String INITIAL_REQUEST = "initial_request";
  public static final String USERS_CHECKPOINT = "users_checkpoint";
  public static final String DELETED = "deleted.state";

  /**
   * Status text in the form "code : reason", so it can be compared with error messages.
   */
  public static final String UNAUTHORIZED_MESSAGE = "401 : Unauthorized";
  public static final String NOT_FOUND_MESSAGE = "404 : Not Found";
}
