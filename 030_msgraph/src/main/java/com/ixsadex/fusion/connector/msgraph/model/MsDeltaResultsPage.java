/*
 * One page of delta results: its items, an optional next-page URL and an optional delta link.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import java.util.List;
import java.util.Optional;

public interface MsDeltaResultsPage<T> {
    List<T> getData();

    Optional<String> getNextPageUrl();

    Optional<String> getDeltaLink();
}
