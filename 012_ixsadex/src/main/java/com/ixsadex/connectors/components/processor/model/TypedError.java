/*
 * An error message tied to the id of its item.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

public interface TypedError extends Identifiable {

  String error();
}
