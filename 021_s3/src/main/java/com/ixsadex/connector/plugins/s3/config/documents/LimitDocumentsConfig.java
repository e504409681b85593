/*
 * Schema model that nests the document settings under documentsConfig; a config type that extends
 * it gains that property.
 */
package com.ixsadex.connector.plugins.s3.config.documents;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

/**
 * Schema model for which kinds of documents are indexed, read from the documentsConfig property.
 */
public interface LimitDocumentsConfig extends Model {

  @SchemaAnnotations.Property
  Properties documentsConfig();

  @SchemaAnnotations.ObjectSchema(title = "Documents Settings",
      description = "Options to choose the documents to index")
  interface Properties extends Model {

    /**
     * A boxed Boolean, so it can be null when unset even though the schema default is false.
     */
    @SchemaAnnotations.Property(title = "Index Folder Metadata",
        description = "Enable indexing of folder metadata.",
        order = 1)
    @SchemaAnnotations.BooleanSchema(defaultValue = false)
    Boolean indexFolderMetadata();
  }
}
