/*
 * Groups the three AWS credential setups a user may fill in, each an optional nested section,
 * together with the AuthType values that S3ConfigHelper.authType chooses between.
 */
package com.ixsadex.connector.plugins.s3.config;

import com.ixsadex.connector.plugins.s3.config.auth.AwsBasicAuthenticationConfig;
import com.ixsadex.connector.plugins.s3.config.auth.AwsInstanceCredentialsAuthConfig;
import com.ixsadex.connector.plugins.s3.config.auth.AwsSessionAuthenticationConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface S3AuthenticationConfig extends Model {

    @SchemaAnnotations.Property(title = "AWS Basic Authentication settings", order = 1)
    AwsBasicAuthenticationConfig awsBasicAuthConfig();

    @SchemaAnnotations.Property(title = "AWS Session Authentication settings", order = 2)
    AwsSessionAuthenticationConfig awsSessionAuthenticationConfig();

    @SchemaAnnotations.Property(title = "AWS Instance Credentials Authentication settings", order = 3)
    AwsInstanceCredentialsAuthConfig awsInstanceCredentialsAuthConfig();

    /**
     * UNKNOWN covers both having no usable section and having more than one filled in at once.
     */
    enum AuthType {
        AWS_BASIC, AWS_SESSION, AWS_INSTANCE_CREDENTIALS, UNKNOWN
    }
}
