package com.ixsadex.connector.plugins.box.fetcher.configurator;

import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.input.ItemsInput;
import com.ixsadex.connector.plugins.box.input.UsersPageInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.Set;

/**
 * JWT can impersonate every user of the enterprise: with no configured items the crawl starts from
 * the users pages and each active user's root folder; otherwise from the configured items.
 */
public class JwtInitialConfigurator implements InitialConfigurator {

  private final BoxConfig.Properties properties;

  public JwtInitialConfigurator(final BoxConfig.Properties properties) {
    this.properties = properties;
  }

  @Override
  public TypedCandidate getCandidate() {
    final Set<String> items = properties.application().boxItems();
    if (items == null || items.isEmpty()) {
      return UsersPageInput.builder().fetchRootFolder(true).build().toCandidate();
    }
    return ItemsInput.builder().build().toCandidate();
  }
}
