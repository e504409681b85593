/*
 * Holds a Graph object as an id, a removal flag fixed at construction and a mutable map of named
 * fields. Entries are added with addField and read back with typed lookups through getField or
 * getOrDefaultField.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class MsGraphObject {
    protected final String id;
    /**
     * Backed by a HashMap, so a second addField with the same key overwrites the first; null keys
     * and values are accepted.
     */
    private final Map<String, Object> fields;
    private final boolean removed;

    @Deprecated
    public MsGraphObject(String id) {
        this(id, false);
    }

    @Deprecated
    public MsGraphObject(String id, boolean removed) {
        this.id = id;
        this.fields = new HashMap<>();
        this.removed = removed;
    }

    public String getId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Deprecated
    public void addField(final String key, final Object value) {
        this.fields.put(key, value);
    }

    @Deprecated
    public <T> T getField(final String key, Class<T> clazz) {
        // Returns null when the key is absent; throws ClassCastException if the stored value is
        // not an instance of clazz.
        return clazz.cast(this.fields.get(key));
    }

    @Deprecated
    public <T> T getOrDefaultField(final String key, final Class<T> clazz, final T defaultValue) {
        // Checks presence, not value: a key stored with null returns null rather than
        // defaultValue.
        if (!fields.containsKey(key)) {
            return defaultValue;
        }
        return clazz.cast(this.fields.get(key));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("{").append("\n")
                .append("\t").append("id").append(": ").append(id).append(",").append("\n")
                .append("\t").append("fields").append(": ").append(fields).append("\n")
                .append("}");

        return builder.toString();
    }

    @Deprecated
    public Map<String, Object> getFields() {
        // Returns the live map, so changes made by the caller alter this object's fields.
        return fields;
    }

    @Deprecated
    public boolean hasField(final String fieldName) {
        return this.fields.containsKey(fieldName);
    }
}
