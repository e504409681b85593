/*
 * Base for top-level Box inputs; parentId() always returns "root".
 */
package com.ixsadex.connector.plugins.box.input;

public abstract class NoParentInput implements BoxInput {

    @Override
    public String parentId() {
        return "root";
    }
}
