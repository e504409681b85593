/*
 * Cuts a URL after its first "v1.0": "a/v1.0/me/drive" becomes "/me/drive"; without it the URL is
 * returned unchanged.
 */
package com.ixsadex.connector.plugins.onedrive.helper;

public class OneDriveUrlHelper {

  private OneDriveUrlHelper(){}

  public static String trimLink(String url) {
    int index = url.indexOf("v1.0");
    if (index == -1) return url;
    return url.substring(index + 4);
  }
}
