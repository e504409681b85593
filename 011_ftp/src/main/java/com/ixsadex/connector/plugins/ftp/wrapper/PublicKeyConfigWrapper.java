/*
 * Collects the username, private key and optional passphrase for key-based login from the
 * authentication section. isConfigured decides whether key login is usable, which
 * AuthConfigWrapper relies on to choose it. hasPassphrase tells whether a passphrase was supplied.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.auth.AuthenticationMethods;
import com.ixsadex.connector.plugins.ftp.config.auth.PublicKeyAuthProperties;

import java.util.Optional;

public class PublicKeyConfigWrapper {

    private final String username;
    private final String privateKey;
    private final String passphrase;

    @Inject
    public PublicKeyConfigWrapper(FtpConfig configuration) {

        // Same rule as the password wrapper: null or empty gives "", and anything else is
        // stripped.
        this.username = Optional.ofNullable(configuration.properties()
                                                         .authentication())
                                .map(AuthenticationMethods::username)
                                .filter(user -> !Strings.isNullOrEmpty(user))
                                .map(String::strip)
                                .orElse("");

        // The key is kept unstripped and defaults to ""; only null and empty values are replaced.
        this.privateKey = Optional.ofNullable(configuration.properties()
                                                           .authentication())
                                  .map(AuthenticationMethods::publicKeyAuth)
                                  .map(PublicKeyAuthProperties::privateKey)
                                  .filter(key -> !Strings.isNullOrEmpty(key))
                                  .orElse("");

        // Unlike the other fields, a missing or empty passphrase becomes null rather than "".
        // hasPassphrase treats both cases alike.
        this.passphrase = Optional.ofNullable(configuration.properties()
                                                           .authentication())
                                  .map(AuthenticationMethods::publicKeyAuth)
                                  .map(PublicKeyAuthProperties::passphrase)
                                  .filter(pass -> !Strings.isNullOrEmpty(pass))
                                  .orElse(null);
    }

    public String username() {
        return username;
    }


    public String privateKey() {
        return privateKey;
    }


    public String passphrase() {
        return passphrase;
    }

    /**
     * Requires both a username and a key; a key with no username, or a username alone, leaves this
     * false.
     */
    public boolean isConfigured() {
        return !Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(privateKey);
    }

    public boolean hasPassphrase() {
        return !Strings.isNullOrEmpty(passphrase);
    }

}
