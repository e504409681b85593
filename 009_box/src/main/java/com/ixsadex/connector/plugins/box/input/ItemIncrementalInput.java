/*
 * Abstract base for Box inputs that carry the ID of one modified item.
 */
package com.ixsadex.connector.plugins.box.input;

public abstract class ItemIncrementalInput extends UserConnectionInput implements BoxInput {

    /**
     * The modified item ID.
     */
    public abstract String itemId();
}
