package com.ixsadex.connector.plugins.box.fetcher.configurator;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * Gives the candidate a crawl starts from; which one depends on the authentication method.
 */
public interface InitialConfigurator {

  TypedCandidate getCandidate();
}
