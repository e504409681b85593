/*
 * Token cache that stores nothing: every lookup returns null, so no token is ever reused from it.
 */
package com.ixsadex.connector.plugins.box.inject;

import com.box.sdk.IAccessTokenCache;

public class NoopAccessTokenCache implements IAccessTokenCache {

    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public void put(String key, String value) {

    }
}
