/*
 * Produces the field map for one object. Lombok's generated builder collects objectId, mapObject,
 * parentObjectId and the optional objectType, and the hand-written build() returns a Map rather
 * than an instance of this class.
 */
package com.ixsadex.connector.plugins.rest.fetcher.document.fields;

import com.ixsadex.connector.plugins.rest.fetcher.document.FlattenEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Builds the document fields by flattening the original Map and adding the object id, the parent object ids and,
 * when present, a copy of the original id.
 */
@SuppressWarnings("AbbreviationAsWordInName")
@Data
@Accessors(fluent = true)
@Builder
public final class ObjectFieldsBuilder {

	private static final String LW_REST_OBJECT = "_lw_rest_object_s";

	private static final String LW_REST_PARENT_OBJECT = "_lw_rest_parent_object_ss";

	private static final String LW_REST_ID = "_lw_rest_id_s";

	private static final String LW_REST_OBJECT_TYPE = "_lw_rest_object_type_s";

	@NonNull
	private final String objectId;

	@NonNull
	private final Map<String, Object> mapObject;

	@NonNull
	private final Set<String> parentObjectId;

	private final String objectType;

	public static class ObjectFieldsBuilderBuilder {

		public Map<String, Object> build() {

			// Flattening runs first and the reserved keys are added afterwards, so a flattened key
			// with one of those names is overwritten.
			final Map<String, Object> fields = new FlattenEntry(mapObject).flatFields();

			fields.put(LW_REST_OBJECT, objectId);
			// This local set shadows the builder field. With parents {"a"} and objectId "b", the
			// field holds {"a", "b"}, and the builder's own set stays unchanged.
			final Set<String> parentObjectId = new HashSet<>();
			parentObjectId.addAll(this.parentObjectId);
			parentObjectId.add(objectId);
			fields.put(LW_REST_PARENT_OBJECT, parentObjectId);

			// Copied only when the flattened map has an exact "id" key, such as a scalar or a list
			// of scalars. A map under "id" becomes "id.*" keys and is not copied.
			if (fields.containsKey("id")) {
				fields.put(LW_REST_ID, fields.get("id"));
			}

			// If objectType is never set, no type key is written.
			if (objectType != null) {
				fields.put(LW_REST_OBJECT_TYPE, objectType);
			}

			return fields;
		}
	}
}
