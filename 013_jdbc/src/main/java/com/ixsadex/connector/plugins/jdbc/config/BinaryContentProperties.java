/*
 * Configuration model naming two columns of a JDBC row: the one holding the binary content to
 * index and the one holding its file name. The schema annotations give each property its title,
 * help text and display order.
 */
package com.ixsadex.connector.plugins.jdbc.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BinaryContentProperties extends Model {
    
    @SchemaAnnotations.Property(
        title = "Binary Content Column Name",
        description = "The name of the database column containing the binary content to index (BLOB, VARBINARY, IMAGE, BYTEA, etc.). Example: 'File_Content', 'DocumentBlob', 'AttachmentData'.",
        order = 1
    )
    @SchemaAnnotations.StringSchema
    String binaryContentColumnName();
    
    /**
     * Declared with no default, so code reading this value has to accept it being unset or empty.
     */
    @SchemaAnnotations.Property(
        title = "Binary File Column Name",
        description = "The column name that contains the document filename or resource name. " +
                      "When specified, this column will be used first to find the file name of the binary content. " +
                      "If not specified or if the column value is empty, " +
                      "the connector will automatically search for common filename columns (e.g., 'FileName', 'Name', 'document_name').",
        order = 2
    )
    @SchemaAnnotations.StringSchema
    String binaryFileColumnName();
}
