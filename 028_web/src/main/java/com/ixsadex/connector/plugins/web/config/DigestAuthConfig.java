/*
 * Digest credentials take exactly the BasicAuthConfig fields, adding none.
 */
package com.ixsadex.connector.plugins.web.config;

public interface DigestAuthConfig extends BasicAuthConfig {
}
