/*
 * Builds an ApacheClientWithRetry around an Apache client, using a default client when none is
 * set.
 */
package com.ixsadex.connector.components.httpclient.apache.builder;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.apache.ApacheClientWithRetry;
import com.ixsadex.connector.components.httpclient.javaclient.BlockingClientRetryer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

@lombok.Builder(builderClassName = "Builder", builderMethodName = "")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApacheClientWithRetryerBuilder {
    @NonNull
    private Client client;

    @NonNull
    private BlockingClientRetryer retryer;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Client build() {
            // The retryer is required: there is no default, so build() fails before any client is
            // created.
            if (retryer == null) {
                throw new IllegalArgumentException("no retry implementation was provided");
            }
            if (client == null) {
                client = ApacheClientBuilder.builder().build();
            }
            return new ApacheClientWithRetry(client, retryer);
        }
    }
}
