/*
 * Builds password and public-key credential views from the same FtpConfig and exposes both. It
 * also exposes a switch that picks public-key authentication whenever that view reports itself
 * configured.
 */
package com.ixsadex.connector.plugins.ftp.wrapper;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;

public class AuthConfigWrapper {

    private final PasswordConfigWrapper passwordConfigWrapper;
    private final PublicKeyConfigWrapper publicKeyConfigWrapper;

    @Inject
    public AuthConfigWrapper(FtpConfig configuration) {
        this.passwordConfigWrapper = new PasswordConfigWrapper(configuration);
        this.publicKeyConfigWrapper = new PublicKeyConfigWrapper(configuration);
    }

    public PasswordConfigWrapper passAuthWrapper() {
        return passwordConfigWrapper;
    }

    public PublicKeyConfigWrapper publicKeyAuthWrapper() {
        return publicKeyConfigWrapper;
    }

    /**
     * True only when PublicKeyConfigWrapper found both a non-empty username and a non-empty
     * private key; a passphrase is not required.
     */
    public boolean usePublicKeyAuth() {
        return publicKeyConfigWrapper.isConfigured();
    }


}
