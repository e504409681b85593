/*
 * Turns an optional auth scope config into an Apache AuthScope, which matches credentials to the
 * hosts they are used for.
 */
package com.ixsadex.connector.components.httpclient.http.apache.helper;

import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;

import org.apache.http.auth.AuthScope;

public class AuthScopeHelper {

    private AuthScopeHelper() {
        // Restrict instantiation
    }

    public static AuthScope toAuthScope(final AuthScopeConfig scope) {
        // Without a config, the credentials apply to any host, port, realm and scheme.
        if (scope == null) {
            return AuthScope.ANY;
        }

        return new AuthScope(
                scope.authScopeConfig().host(),
                scope.authScopeConfig().port(),
                scope.authScopeConfig().realm(),
                scope.authScopeConfig().scheme());
    }

}
