/*
 * Schema section for temporary credentials: key, secret and session token, all of which
 * S3ConfigHelper.isSessionAuth requires to be non-null before it chooses session mode. The secret
 * key field carries the secret hint.
 */
package com.ixsadex.connector.plugins.s3.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AwsSessionAuthenticationConfig extends Model {
    @SchemaAnnotations.Property(title = "AWS Key", description =  "An AWS Access Key ID that can access the content.", order = 1)
    @SchemaAnnotations.StringSchema
    String accessKey();

    @SchemaAnnotations.Property(title = "AWS Secret Key", description = "The AWS Secret Key associated with the Access Key.", order = 2, hints = {"secret"})
    String secretKey();

    @SchemaAnnotations.Property(title = "AWS Session Token", description = "", order = 3)
    String sessionToken();
}
