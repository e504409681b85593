/*
 * Declares the required authentication block of the connector's configuration schema. It holds a
 * domain, a username and a password, and annotations set each field's title, form order and
 * required flag.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AuthenticationConfig extends Model {
    @SchemaAnnotations.Property(title = "Windows Share Authentication Properties", required = true)
    Properties authentication();

    interface Properties extends Model {
        /**
         * Domain has no required flag, unlike username and password.
         */
        @SchemaAnnotations.Property(title = "Domain", description = "Windows File Share Domain", order = 1)
        @SchemaAnnotations.StringSchema
        String domain();

        @SchemaAnnotations.Property(title = "Username", description = "Windows File Share Username", required = true, order = 2)
        @SchemaAnnotations.StringSchema
        String username();

        /**
         * The schema marks the password as encrypted.
         */
        @SchemaAnnotations.Property(title = "Password", description = "Windows File Share Password", required = true, order = 3)
        @SchemaAnnotations.StringSchema(encrypted = true)
        String password();
    }
}
