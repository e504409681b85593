/*
 * Wraps one JDBC row that has binary content as a TypedInputStreamContent. The ids come from the
 * RowInput, the stream and content type come from the BinaryContent, and the fields are converted
 * by JdbcTypedDocument.toMapBuilder. The resource name is the row id, and metadata is empty.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher.output;

import com.ixsadex.connector.plugins.jdbc.client.BinaryContent;
import com.ixsadex.connector.plugins.jdbc.input.RowInput;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JdbcTypedInputStreamContent implements TypedInputStreamContent {
    private final RowInput input;
    private final Map<String, Object> fields;
    private final BinaryContent binaryContent;

    public JdbcTypedInputStreamContent(final RowInput input, final Map<String, Object> fields, final BinaryContent binaryContent) {
        this.input = input;
        this.fields = fields;
        this.binaryContent = binaryContent;
    }
    
    @Override
    public String getId() {
        return input.inputId();
    }

    @Override
    public String parentId() {
        return input.parentId();
    }
    
    /**
     * Returns the BinaryContent's own stream on every call, not a fresh one, so whatever one
     * reader consumes is gone for the next.
     */
    @Override
    public InputStream getInputStream() {
        return binaryContent.getInputStream();
    }
    
    @Override
    public String resourceName() {
        return getId();
    }
    
    @Override
    public Optional<String> contentType() {
        // Empty when the BinaryContent has no content type.
        return Optional.ofNullable(binaryContent.getContentType());
    }

    @Override
    public Consumer<MapBuilder> metadata() {
        return m -> {
        };
    }

    @Override
    public Consumer<MapBuilder> fields() {
        // Uses the same conversion as JdbcTypedDocument, so rows with and without binary content
        // expose their fields the same way.
        return JdbcTypedDocument.toMapBuilder(fields);
    }
}
