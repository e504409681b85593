/*
 * Tells whether an item lies within the configured item IDs by checking its ancestor IDs.
 */
package com.ixsadex.connector.plugins.box.incremental;

import com.ixsadex.connector.plugins.box.fetcher.configurator.ConfigWrapper;

import java.util.Set;

import javax.inject.Inject;

public class BoundariesValidator {

    private final Set<String> items;

    @Inject
    public BoundariesValidator(final ConfigWrapper configWrapper) {
        this.items = configWrapper.getItemIds();
    }

    public boolean within(Set<String> ancestors) {
        // An empty configuration admits everything; otherwise one shared ID suffices, e.g. {12}
        // against {0, 12}.
        return items.isEmpty() || items.stream().anyMatch(ancestors::contains);
    }
}
