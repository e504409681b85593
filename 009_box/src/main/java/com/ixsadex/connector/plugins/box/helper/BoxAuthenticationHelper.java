/*
 * Decides which authentication mode the configured properties describe, going by which credential
 * fields are non-null. authType checks OAuth before JWT, and the provider factories in the inject
 * package switch on its result to pick their JWT or OAuth implementations.
 */
package com.ixsadex.connector.plugins.box.helper;

import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;
import com.ixsadex.connector.plugins.box.config.auth.BoxOAuthProperties;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class BoxAuthenticationHelper {

    /**
     * OAuth wins when both blocks are complete. Neither being complete gives UNKNOWN, which the
     * factories turn into an error.
     */
    public static BoxAuthenticationProperties.AUTH_TYPE authType(BoxAuthenticationProperties properties) {
        if (isOAuth(properties.oAuthProperties())) {
            return BoxAuthenticationProperties.AUTH_TYPE.OAUTH;
        }
        if (isJwtAuth(properties.jwtProperties())) {
            return BoxAuthenticationProperties.AUTH_TYPE.JWT;
        }
        return BoxAuthenticationProperties.AUTH_TYPE.UNKNOWN;
    }

    private static boolean isOAuth(BoxOAuthProperties properties) {
        return Optional.ofNullable(properties)
                .map(BoxOAuthProperties::refreshToken)
                .map(Objects::nonNull)
                .orElse(false);
    }

    /**
     * True only when the block exists and all four key fields are non-null; a single null field
     * makes it false.
     */
    public static boolean isJwtAuth(BoxJwtAuthProperties properties) {
        return Optional.ofNullable(properties)
                .map(o -> Stream.of(o.appEntityId(), o.publicKeyId(), o.privateKeyBase64(), o.privateKeyPassword()).allMatch(Objects::nonNull))
                .orElse(false);
    }

    /**
     * Exact, case-sensitive match; properties must be non-null.
     */
    public static boolean isUserAccountType(BoxJwtAuthProperties properties) {
        return "USER".equals(properties.accountType());
    }
}
