package com.ixsadex.connector.plugins.s3.stream;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * Factory for creating {@link S3ResponseInputStream}.
 *
 * <p>This factory enables dependency injection of {@link S3ResponseInputStream}, allowing for better testability.</p>
 */
@FunctionalInterface
public interface S3ResponseInputStreamFactory {

    /**
     * Creates a S3ResponseInputStream instance.
     *
     * @param s3Stream the S3 response input stream
     * @param objectKey the S3 object key
     * @return a S3ResponseInputStream instance
     */
    S3ResponseInputStream wrap(ResponseInputStream<GetObjectResponse> s3Stream, String objectKey);
}
