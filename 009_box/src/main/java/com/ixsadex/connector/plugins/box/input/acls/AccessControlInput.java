/*
 * Abstract base for parentless inputs, each of which turns itself into a TypedCandidate through
 * toCandidate.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.ixsadex.connector.plugins.box.input.NoParentInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public abstract class AccessControlInput extends NoParentInput {

    public abstract TypedCandidate toCandidate();
}
