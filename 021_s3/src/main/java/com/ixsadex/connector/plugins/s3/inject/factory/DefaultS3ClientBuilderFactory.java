package com.ixsadex.connector.plugins.s3.inject.factory;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Default implementation of {@link S3ClientBuilderFactory} that wraps {@link S3Client#builder()}.
 *
 * <p>Returns a new builder on each call so configuration from one builder does not bleed into others.
 */
public class DefaultS3ClientBuilderFactory implements S3ClientBuilderFactory {

    @Override
    public S3ClientBuilder newBuilder() {
        // No state is held here, so callers configure and build the returned builder themselves.
        return S3Client.builder();
    }
}
