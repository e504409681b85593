package com.ixsadex.connector.plugins.box.fetcher.configurator;

import com.ixsadex.connector.plugins.box.input.ItemsInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * OAuth crawls as the one user who owns the refresh token, so the crawl starts from the configured
 * items (the user's root folder when none is configured).
 */
public class OAuthInitialConfigurator implements InitialConfigurator {

  @Override
  public TypedCandidate getCandidate() {
    return ItemsInput.builder().build().toCandidate();
  }
}
