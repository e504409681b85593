/*
 * Schema-annotated configuration model for filtering by MIME type, with a nested Properties object
 * holding included and excluded type sets. Unlike the extension and regex configs, these arrays
 * declare no default and no minimum string length, and Properties does not inherit a regex cache
 * size. The code enforcing the include-over-exclude precedence described here lives elsewhere.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.Set;

public interface MimeTypeConfig extends Model {

    @SchemaAnnotations.Property
    Properties mimeTypeProperties();

    @SchemaAnnotations.ObjectSchema(title = "MIME Types", description = "Options for including or excluding items, based on MIME types.")
    public interface Properties extends Model {

        @SchemaAnnotations.Property(title = "Included mime types", description = "A list of the Mime types to include in this crawl. Note: If you specify includes, the exclude mime types property will be ignored.")
        @SchemaAnnotations.ArraySchema
        @SchemaAnnotations.StringSchema
        Set<String> includedMimeTypes();

        @SchemaAnnotations.Property(title = "Excluded mime types", description = "A list of the Mime types to exclude from this crawl. NOTE: This is only used if the \"Mime Type Includes\" field is empty.")
        @SchemaAnnotations.ArraySchema
        @SchemaAnnotations.StringSchema
        Set<String> excludedMimeTypes();
    }
}
