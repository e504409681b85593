/*
 * Defines the settings schema for HTTP Basic authentication: one properties group with a required
 * user and password, built on the general authentication config types.
 */
package com.ixsadex.connector.components.httpclient.config.authentication;

import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BasicAuthConfig extends AuthConfig {

    @SchemaAnnotations.Property(title = "Basic Authentication")
    Properties basicAuthProperties();

    interface Properties extends AuthConfig.Properties {

        @SchemaAnnotations.Property(title = "User", description = "User to perform the Basic Authentication.", required = true, order = 1)
        @SchemaAnnotations.StringSchema(minLength = 1)
        String user();

        /**
         * Unlike the user, this is marked encrypted; minLength 1 rejects an empty password, and
         * order 2 puts it after the user.
         */
        @SchemaAnnotations.Property(title = "Password", description = "Password to perform the Basic Authentication.", required = true, order = 2)
        @SchemaAnnotations.StringSchema(minLength = 1, encrypted = true)
        String password();
    }
}
