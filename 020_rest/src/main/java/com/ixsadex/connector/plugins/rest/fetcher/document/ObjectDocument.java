/*
 * Wraps one ObjectInput as a typed document. The builder(input) factory fills the id and the field
 * map from the input's parsed object, and fields() turns that map into flattened document fields.
 * Lombok makes the class immutable with fluent accessors such as input() and id().
 */
package com.ixsadex.connector.plugins.rest.fetcher.document;

import com.ixsadex.connector.plugins.rest.fetcher.document.fields.ObjectFieldsBuilder;
import com.ixsadex.connector.plugins.rest.input.ObjectInput;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Map;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderClassName = "ObjectDocumentBuilder")
public class ObjectDocument implements TypedDocument {

	ObjectInput input;

	String id;

	Map<String, Object> updatedFields;

	/**
	 * Takes id, updatedFields and input all from one input. The plain generated builder() leaves
	 * them unset unless each one is given.
	 */
	public static ObjectDocumentBuilder builder(final ObjectInput input) {

		return new ObjectDocumentBuilder()
				.id(input.inputId())
				.updatedFields(input.parsedObject().mapObject())
				.input(input);
	}

	public Consumer<MapBuilder> metadata() {
		return input.toItemMetadata();
	}

	public Consumer<MapBuilder> fields() {

		// The flat map is rebuilt on every call from updatedFields plus the object ids. The
		// returned consumer merges it into whatever MapBuilder it receives.
		final Map<String, Object> fields = ObjectFieldsBuilder.builder()
		                                                      .mapObject(updatedFields)
		                                                      .objectId(input.parsedObject()
		                                                                     .objectId())
		                                                      .parentObjectId(input.parentObjectId())
		                                                      .build();

		return (c) -> c.merge(fields);
	}

	public String parentId() {
		return input.parentId();
	}

	/**
	 * Plain getter beside the fluent id(), returning the same value.
	 */
	public String getId() {
		return id;
	}
}
