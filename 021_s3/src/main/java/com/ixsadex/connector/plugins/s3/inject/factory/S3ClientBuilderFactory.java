package com.ixsadex.connector.plugins.s3.inject.factory;

import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Factory for creating {@link S3ClientBuilder} instances.
 *
 * <p>This factory enables dependency injection of S3 client builders, allowing for better testability.
 * Implementations return a fresh {@link S3ClientBuilder} on each call so that consecutive builds
 * do not bleed configuration into one another.
 */
@FunctionalInterface
public interface S3ClientBuilderFactory {

    /**
     * Creates a new S3 client builder. The builder is returned in an unbuilt state so
     * callers can apply per-client settings (region, credentials provider, endpoint override)
     * before calling {@link S3ClientBuilder#build()}.
     *
     * @return a new builder; never {@code null}
     */
    S3ClientBuilder newBuilder();
}
