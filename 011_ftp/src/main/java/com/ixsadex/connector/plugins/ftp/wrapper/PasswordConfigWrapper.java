/*
 * Reads the username and password from the authentication section and normalises each to a
 * stripped string, using an empty string for missing values. The getters therefore never return
 * null, and isAnonymous can tell whether any credential was given.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.config.auth.AuthenticationMethods;
import com.ixsadex.connector.plugins.ftp.config.auth.PasswordAuthProperties;

import java.util.Optional;

public class PasswordConfigWrapper {

    private final String username;
    private final String password;

    @Inject
    public PasswordConfigWrapper(FtpConfig configuration) {

        // A null or empty value becomes ""; otherwise it is stripped, so " bob " becomes "bob" and
        // a whitespace-only name becomes "".
        this.username = Optional.ofNullable(configuration.properties()
                                                         .authentication())
                                .map(AuthenticationMethods::username)
                                .filter(user -> !Strings.isNullOrEmpty(user))
                                .map(String::strip)
                                .orElse("");

        this.password = Optional.ofNullable(configuration.properties()
                                                         .authentication())
                                .map(AuthenticationMethods::passwordAuth)
                                .map(PasswordAuthProperties::password)
                                .filter(pass -> !Strings.isNullOrEmpty(pass))
                                .map(String::strip)
                                .orElse("");
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    /**
     * True only when both are empty; a username with an empty password is not anonymous.
     */
    public boolean isAnonymous() {
        return Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password);
    }

}
