/*
 * Flattens a nested map of field values into a single-level map. flatFields sends each non-null
 * top-level entry to flatField, which recurses into maps, collections and object arrays and stores
 * leaf values under dot-joined keys. Every step writes into one shared output map, so a second
 * call to flatFields on the same instance puts the same keys into that map again.
 */
package com.ixsadex.connector.plugins.rest.fetcher.document;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms a nested Map into a flat Map, joining nested keys and collection indexes with dots.
 */
public class FlattenEntry {

	private static final Logger logger = LoggerFactory.getLogger(FlattenEntry.class);

	private final Map<String, Object> originalFields;

	private final Map<String, Object> flattenFields;

	public FlattenEntry(final Map<String, Object> fields) {

		originalFields = fields;
		// The recursive methods all write here, and flatFields returns this map itself.
		flattenFields = new HashMap<>();
	}

	public Map<String, Object> flatFields() {

		originalFields.entrySet()
		              .stream()
		              .filter(e -> Objects.nonNull(e.getValue()))
		              .forEach(e -> flatField(e.getKey(), e.getValue()));

		return flattenFields;
	}

	private void flatField(final String fieldKey, final Object value) {

		// Maps are checked before collections. A primitive array such as int[] is not an Object[],
		// so it falls through and is stored whole as a leaf.
		if (value instanceof Map) {
			flatMap(fieldKey, (Map<String, Object>) value);
		}
		else if (value instanceof Collection) {
			flatCollection(fieldKey, (Collection<Object>) value);
		}
		else if (value instanceof Object[]) {
			final Collection<Object> collection = Arrays.asList((Object[]) value);
			flatCollection(fieldKey, collection);
		}
		else {
			flattenFields.put(fieldKey, value);
		}
	}

	private void flatMap(final String fieldKey, final Map<String, Object> mapValue) {

		mapValue.entrySet()
		        .stream()
		        .filter(m -> Objects.nonNull(m.getValue()))
		        .filter(m -> Objects.nonNull(m.getKey()))
		        .forEach(m -> {
			        // For example, key "a" holding {"b": 1} yields "a.b" -> 1. Entries with a null
			        // key or a null value are dropped before this point.
			        final String flatKey = String.format("%s.%s", fieldKey, m.getKey());
			        flatField(flatKey, m.getValue());
		        });
	}

	private void flatCollection(final String fieldKey, final Collection<Object> value) {

		final Collection<Object> collection = value.stream()
		                                           .filter(Objects::nonNull)
		                                           .collect(Collectors.toList());

		// A collection is indexed only if one of its elements is itself a map, collection or
		// array. [1, 2] stays whole under its key, while [{x:1}, 2] under "k" yields "k.0.x" -> 1
		// and "k.1" -> 2.
		boolean shouldFlatElement = collection.stream().anyMatch(this::shouldFlattenValue);

		if (shouldFlatElement) {
			final Iterator<Object> iterator = collection.iterator();
			// Indexes count only non-null elements, because nulls were removed above, so [null,
			// {x:1}] gives "k.0.x". The iterator advances in step with this sequential range.
			IntStream.range(0, collection.size()).forEach(idx -> {
				final String flatKey = String.format("%s.%s", fieldKey, idx);
				flatField(flatKey, iterator.next());
			});
		}
		else {
			// The stored list has its nulls removed. An empty collection is stored as an empty
			// list.
			flattenFields.put(fieldKey, collection);
		}
	}

	private boolean shouldFlattenValue(final Object value) {
		if (value == null) {
			return false;
		}

		return (value instanceof Collection) ||
		       (value instanceof Map) ||
		       (value.getClass().isArray());
	}
}
