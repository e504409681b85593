/*
 * Schema section for a static access key pair; S3ConfigHelper.isBasicAuth selects this mode when
 * both values are non-null, and the secret key field carries the secret hint.
 */
package com.ixsadex.connector.plugins.s3.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AwsBasicAuthenticationConfig extends Model {
    @SchemaAnnotations.Property(title = "AWS Key", description =  "An AWS Access Key ID that can access the content.", order = 1)
    @SchemaAnnotations.StringSchema
    String accessKey();

    @SchemaAnnotations.Property(title = "AWS Secret Key", description = "The AWS Secret Key associated with the Access Key.", order = 2, hints = {"secret"})
    @SchemaAnnotations.StringSchema
    String secretKey();
}
