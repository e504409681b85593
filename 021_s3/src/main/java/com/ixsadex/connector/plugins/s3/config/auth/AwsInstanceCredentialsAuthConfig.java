/*
 * Schema section holding a single flag; S3ConfigHelper.isInstanceCredentialsAuth reads it and
 * treats a null flag or a missing section as false, so instance credentials apply only when the
 * flag is explicitly true.
 */
package com.ixsadex.connector.plugins.s3.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AwsInstanceCredentialsAuthConfig extends Model {

    @SchemaAnnotations.Property(title = "Use Instance Credentials",
            description = "Use AWS instance credentials rather than an AWS key. " +
                    "Requires that Fusion 5 be hosted in an EKS. " +
                    "You can specify another AWS region through Region property in S3 Application settings.",
            order = 1)
    @SchemaAnnotations.BooleanSchema
    Boolean instanceCredentials();

}
