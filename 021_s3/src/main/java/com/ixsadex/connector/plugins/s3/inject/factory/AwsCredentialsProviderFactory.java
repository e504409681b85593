package com.ixsadex.connector.plugins.s3.inject.factory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * Factory for creating {@link AwsCredentialsProvider} instances.
 *
 * <p>This factory enables dependency injection of credentials providers, allowing for better testability.</p>
 */
@FunctionalInterface
public interface AwsCredentialsProviderFactory {

    /**
     * Creates a default credentials provider using the standard AWS credentials chain.
     *
     * @return a credentials provider
     */
    AwsCredentialsProvider createDefault();
}
