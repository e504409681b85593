/*
 * Holds one ACL record: an id, a field map and two lists of linked ids. All of them are normalized
 * in the constructor, so records with the same content compare equal. The emitter reads the record
 * through getters that return copies.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class DataToEmit {
    private final String id;
    private final Map<String, Object> fields;
    private final List<String> inbound;
    private final List<String> outbound;

    public DataToEmit(String id, Map<String, Object> fields, List<String> inbound, List<String> outbound) {
        // A null id is replaced by a random UUID; the UUID is generated on every call, even when
        // an id is given.
        this.id = Objects.requireNonNullElse(id, UUID.randomUUID().toString());
        this.fields = new HashMap<>(fields);
        // Null entries are dropped, the rest are lowercased and then sorted, so input order and
        // case do not change equals or hashCode. A null list or field map throws
        // NullPointerException.
        this.inbound = inbound.stream()
                .filter(Objects::nonNull)
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        Collections.sort(this.inbound);
        this.outbound = outbound.stream()
                .filter(Objects::nonNull)
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        // The record's own lowercased id is always added to outbound. Example: id "U1" with
        // outbound ["B", null, "a"] gives ["a", "b", "u1"].
        this.outbound.add(this.id.toLowerCase());
        Collections.sort(this.outbound);
    }

    public String getId() {
        return id;
    }

    /**
     * Returning copies keeps callers from changing the record after construction.
     */
    public Map<String, Object> getFields() {
        return new HashMap<>(fields);
    }

    public List<String> getInbound() {
        return new ArrayList<>(inbound);
    }

    public List<String> getOutbound() {
        return new ArrayList<>(outbound);
    }

    @Override
    public String toString() {
        return "DataToEmit{" + "id='" + id + '\'' + ", fields=" + fields +
                ", inbound=" + inbound + ", outbound=" + outbound + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataToEmit that = (DataToEmit) o;
        return Objects.equals(id, that.id) && Objects.equals(fields, that.fields) &&
                Objects.equals(inbound, that.inbound) && Objects.equals(outbound, that.outbound);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, fields, inbound, outbound);
    }

}
