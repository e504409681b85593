package com.ixsadex.connectors.components.processor.model;

/**
 * Removes an access control item; a depth limit of -1 means none is set.
 */
public interface TypedDeleteAccessControl extends TypedDelete {

  default int inboundDepthLimit() {
    return -1;
  }

  default int outboundDepthLimit() {
    return -1;
  }

  default boolean deleteInCascadeFromInbound() {
    return false;
  }

  default boolean deleteInCascadeFromOutbound() {
    return false;
  }

  default boolean deleteReferenceFromInbound() {
    return false;
  }

  default boolean deleteReferenceFromOutbound() {
    return false;
  }

  default boolean skipDelete() {
    return false;
  }
}
