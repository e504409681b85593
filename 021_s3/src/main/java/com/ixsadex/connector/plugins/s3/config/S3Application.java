/*
 * Schema model of where an S3 crawl reads from. Its annotations set the form order, the defaults
 * and the length rules that the input is checked against.
 */
package com.ixsadex.connector.plugins.s3.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

/**
 * The bucket to crawl and where it lives. With object keys set, only those keys are fetched
 * instead of the whole bucket.
 */
public interface S3Application extends Model {

    /**
     * minLength 1 rejects an empty name as well as a missing one.
     */
    @SchemaAnnotations.Property(title = "Bucket Name", description = "The name of the S3 bucket to crawl.", required = true, order = 1)
    @SchemaAnnotations.StringSchema(minLength = 1)
    String bucketName();

    /**
     * Each listed key must be non-empty; the default empty array means the whole bucket is
     * crawled.
     */
    @SchemaAnnotations.Property(title = "Object Keys", description = "Keys of the objects to fetch. If empty, the whole bucket is crawled. A key ending in \"/\" is crawled as a folder.", order = 2)
    @SchemaAnnotations.ArraySchema(defaultValue = "[]")
    @SchemaAnnotations.StringSchema(minLength = 1)
    List<String> objectKeys();

    @SchemaAnnotations.Property(title = "Region", description = "The AWS region of the bucket.", order = 3)
    @SchemaAnnotations.StringSchema(defaultValue = "us-east-1")
    String region();

    /**
     * Plain string with no length rule, so it may be left empty.
     */
    @SchemaAnnotations.Property(title = "Object Lambda Access Point ARN", description = "Optional. When set, the configuration check lists objects through this Object Lambda Access Point instead of the bucket.", order = 4)
    @SchemaAnnotations.StringSchema
    String objectLambdaAccessPointARNGetObject();
}
