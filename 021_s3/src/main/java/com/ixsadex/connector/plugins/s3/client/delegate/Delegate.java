/*
 * Base for the S3 delegates: holds the shared Client and hands subclasses the S3Client it returns.
 */
package com.ixsadex.connector.plugins.s3.client.delegate;

import com.ixsadex.connector.plugins.s3.client.Client;

import software.amazon.awssdk.services.s3.S3Client;

public class Delegate {
    private final Client client;

    public Delegate(Client client) {
        this.client = client;
    }

    S3Client getClient() {
        return client.get();
    }
}
