/*
 * Configures how a child request is built from parent data and how its response becomes indexed
 * content. The parent key fills ${LW_PARENT_DATA_KEY}, and an optional nested path fans out one
 * request per list element. The remaining options choose the child data, its ID, embedding into a
 * parent field, or raw binary delivery. Only the parent key is marked required.
 */
package com.ixsadex.connector.plugins.rest.config.request.child;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ChildMappingProperties extends Model {
  /**
   * The only required property, since without it there is no value to substitute into the child
   * endpoint, query params or body.
   */
  @Property(
      order = 1,
      required = true,
      title = "Parent Data Key",
      description = "Key to extract data from root/parent response for subsequent request. " +
          "The extracted value will be used to replace the ${LW_PARENT_DATA_KEY} variable in the child request configuration (endpoint, query params or body)." +
          "For example, endpoint: /api/path/${LW_PARENT_DATA_KEY}/additionalInfo."
  )
  @StringSchema
  String parentIdKey();

  /**
   * When set, the parent key is resolved against this nested object instead of the parent root,
   * and a list here yields one child request per element.
   */
  @Property(
      order = 2,
      title = "Parent Nested Data Path",
      description = "The path to a nested object within the Parent Data. When this config is set, the 'Parent Data Key' " +
          "should point to the 'id' or 'key' of the nested object. If the nested object is a List, this will be iterated " +
          "to perform a request per each one."
  )
  @StringSchema
  String parentNestedData();

  /**
   * Left empty, the whole child response body is taken as the data to index.
   */
  @Property(
      order = 3,
      title = "Child Data Path",
      description = "The path to access a specific object within a child response. " +
          "For example, to access a list of elements named with key 'objects', the ChildDataPath would be 'objects'." +
          "If not provided, the entire response body will be indexed."
  )
  @StringSchema
  String childDataPath();

  /**
   * Its use depends on 'Custom Solr Field': the ID comes from this key only while that field is
   * empty.
   */
  @Property(
      order = 4,
      title = "Child Data ID",
      description = "The identifier key for the child data object, which value will be the solr-document's ID. " +
          "Fill this when 'Custom Solr Field' is empty, otherwise the solr-document's ID will be a random UUID."
  )
  @StringSchema
  String childDataId();

  /**
   * Setting it switches from separate child documents to storing the child data inside the root
   * documents.
   */
  @Property(
      order = 5,
      title = "Custom Solr Field",
      description = "The field to use to store the child data within the root data objects. " +
          "If not set, the child data object will be indexed as an individual solr-documents."
  )
  @StringSchema
  String customSolrField();

  /**
   * Declared as a boxed Boolean, so an unset value is null rather than false.
   */
  @Property(
      order = 6,
      title = "Send as Binary Response",
      description = "If true, the response will be sent as Binary Data to Fusion, properties 'Child Data ID' " +
          "and 'Child Data Path' will be ignored and pagination will not be performed."
  )
  @BooleanSchema
  Boolean binaryResponse();
}
