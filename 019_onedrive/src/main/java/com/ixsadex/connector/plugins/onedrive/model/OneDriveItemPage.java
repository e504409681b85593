/*
 * One page of OneDriveItem results, with its next and delta links.
 */
package com.ixsadex.connector.plugins.onedrive.model;

public class OneDriveItemPage extends OneDrivePage<OneDriveItem> {

}
