package com.ixsadex.connector.plugins.kaltura.utils;

/**
 * Security constants specific to document access control mechanisms.
 */
public class SecurityConstants {

    /**
     * Private constructor to prevent instantiation.
     */
    private SecurityConstants() {
        // Utility class should not be instantiated
        throw new IllegalStateException("SecurityConstants class is not meant to be instantiated");
    }

    /**
     * Access control prefix used in security metadata keys.
     */
    public static final String ACCESS_CONTROL = "access-control";

    /**
     * Content identifier used in field names.
     */
    public static final String CONTENT = "content";

    /**
     * Field for principal user information in documents.
     */
    public static final String PRINCIPAL_FIELD = "userId_s";

    /**
     * Field name for document ACL (Access Control List).
     */
    public static final String DOCUMENT_ACL_FIELD = "_lw_acl_ss";
}
