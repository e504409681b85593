/*
 * Checker input that exposes a path. getPaths wraps getPath in a one-element list unless an
 * implementation overrides it.
 */
package com.ixsadex.fusion.connector.checker.input;

import java.util.Collection;
import java.util.Collections;

public interface PathCheckerInput extends CheckerInput {
    public String getPath();
    public default Collection<String> getPaths() {
        return Collections.singletonList(getPath());
    }
}
