/*
 * Builds an ApacheClientWithParser, filling in a default Apache client and a default
 * ResponseParser for whichever of the two was not set.
 */
package com.ixsadex.connector.components.httpclient.apache.builder;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.ResponseParser;
import com.ixsadex.connector.components.httpclient.apache.ApacheClientWithParser;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * With an empty builderMethodName Lombok generates no builder() of its own, so the hand-written
 * one below is the entry point.
 */
@lombok.Builder(builderClassName = "Builder", builderMethodName = "")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApacheClientWithParserBuilder {
    @NonNull
    private Client client;

    @NonNull
    private ResponseParser responseParser;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public ApacheClientWithParser build() {
            if (client == null) {
                client = ApacheClientBuilder.builder().build();
            }
            if (responseParser == null) {
                responseParser = ResponseParser.builder().build();
            }
            return new ApacheClientWithParser(client, responseParser);
        }
    }
}
