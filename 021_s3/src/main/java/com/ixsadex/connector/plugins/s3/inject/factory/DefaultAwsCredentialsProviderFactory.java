package com.ixsadex.connector.plugins.s3.inject.factory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/**
 * Default implementation of {@link AwsCredentialsProviderFactory} that creates a {@link DefaultCredentialsProvider}.
 *
 * <p>This factory creates credentials providers using the standard AWS default credentials chain.
 */
public class DefaultAwsCredentialsProviderFactory implements AwsCredentialsProviderFactory {

    @Override
    public AwsCredentialsProvider createDefault() {
        // The provider is built through the builder on every call. This factory holds no state and
        // caches nothing.
        return DefaultCredentialsProvider.builder().build();
    }
}
