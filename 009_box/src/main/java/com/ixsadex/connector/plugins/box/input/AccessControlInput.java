/*
 * Abstract input extending NoParentInput whose subclasses each convert themselves into a
 * TypedCandidate through toCandidate.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public abstract class AccessControlInput extends NoParentInput {

    public abstract TypedCandidate toCandidate();

}
