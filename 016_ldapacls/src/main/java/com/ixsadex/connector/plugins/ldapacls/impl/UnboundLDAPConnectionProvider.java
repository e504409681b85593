/*
 * Builds LDAP connections for injection: each call to get creates a new connection object from the
 * plugin settings, which the caller then connects and binds. Timeouts, referral following,
 * keep-alive and a logging disconnect handler are set every time. The ldaps flag alone decides
 * whether the connection gets an SSL socket factory and host-name checking.
 */
package com.ixsadex.connector.plugins.ldapacls.impl;

import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnboundLDAPConnectionProvider implements Provider<LDAPConnection> {
    private static final Logger logger = LoggerFactory.getLogger(UnboundLDAPConnectionProvider.class);
    private final LdapAclsConfig ldapConfig;

    @Inject
    public UnboundLDAPConnectionProvider(LdapAclsConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    @Override
    public LDAPConnection get() {
        try {
            LDAPConnectionOptions ldapConnectionOptions = new LDAPConnectionOptions();
            // Both timeouts are 500000 ms, about eight minutes and twenty seconds, so a slow or
            // unreachable server can hold a caller that long before it fails.
            ldapConnectionOptions.setConnectTimeoutMillis(500000);
            ldapConnectionOptions.setResponseTimeoutMillis(500000L);
            ldapConnectionOptions.setFollowReferrals(true);
            ldapConnectionOptions.setDisconnectHandler((connection, host, port, disconnectType, message, cause) -> {
                if (cause != null) {
                    // Passing cause as a fifth argument after four placeholders makes SLF4J log it
                    // as a throwable with its stack trace; otherwise the message is the same as in
                    // the branch below.
                    logger.info("LDAP connection disconnected. Host={}, Port={}, DisconnectType={}, Message={}", host, port, disconnectType, message, cause);
                } else {
                    logger.info("LDAP connection disconnected. Host={}, Port={}, DisconnectType={}, Message={}", host, port, disconnectType, message);
                }
            });

            ldapConnectionOptions.setUseKeepAlive(true);
            if (this.ldapConfig.properties().ldaps()) {
                // The true argument lets certificates with wildcard host names pass the host-name
                // check.
                ldapConnectionOptions.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
                SSLUtil sslUtil = new SSLUtil();
                SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();
                return new LDAPConnection(socketFactory, ldapConnectionOptions);
            } else {
                return new LDAPConnection(ldapConnectionOptions);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not get the LDAPConnection", e);
        }
    }
}
