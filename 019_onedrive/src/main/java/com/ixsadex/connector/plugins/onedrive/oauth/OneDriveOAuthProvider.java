/*
 * Gets an OAuth access token with the client id and secret from OneDriveConfig. get() builds the
 * token URL and the request parameters from the config, then asks OAuthTokenClient for the token.
 * A failure of that token call comes back inside the OAuthResponse and is not thrown.
 */
package com.ixsadex.connector.plugins.onedrive.oauth;

import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;

import java.util.Map;

import javax.inject.Inject;

public class OneDriveOAuthProvider implements OAuthProvider {

    private final OneDriveConfig oneDriveConfig;
    private final OAuthTokenClient authTokenClient;

    @Inject
    public OneDriveOAuthProvider(OneDriveConfig oneDriveConfig, OAuthTokenClient authTokenClient) {
        this.oneDriveConfig = oneDriveConfig;
        this.authTokenClient = authTokenClient;
    }

    /**
     * The tenant-specific v2.0 token endpoint under the configured login URL is used, so
     * tenantIdentifier must be set in the config.
     */
    @Override
    public OAuthResponse get() {
        OAuthResponse response;
        // With loginUrl "L" and tenantIdentifier "T", the URL is "L/T/oauth2/v2.0/token".
        final String loginURL = String.format(
            "%s/%s/oauth2/v2.0/token",
            oneDriveConfig.properties().loginUrl(), oneDriveConfig.properties().tenantIdentifier());
        final Map<String, String> params = MsGraphUtils.buildAccessTokenHeader(oneDriveConfig.properties().clientId(),
                oneDriveConfig.properties().clientSecret());
        // Any exception from the token request is wrapped, so callers such as the config validator
        // check isCorrect() instead of catching.
        try {
            response = new OAuthResponse(authTokenClient.getAccessToken(loginURL, params));
        } catch (Exception e) {
            response = new OAuthResponse(e);
        }
        return response;
    }
}
