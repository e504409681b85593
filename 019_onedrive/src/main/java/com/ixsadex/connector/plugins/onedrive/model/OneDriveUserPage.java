/*
 * One page of MsGraphUser results, with its next and delta links.
 */
package com.ixsadex.connector.plugins.onedrive.model;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;

public class OneDriveUserPage extends OneDrivePage<MsGraphUser> {

}
