/*
 * Holds a parent folder's id, type and name, and toString prints only the id and name.
 */
package com.ixsadex.connector.plugins.box.response;

/**
 * The folder an event's item is in.
 */
public class ParentItem {

    public String id;

    public String type;

    public String name;

    ParentItem() {

    }

    @Override
    public String toString() {
        return "ParentItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
