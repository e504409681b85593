/*
 * Describes how a top-level response is split into indexed documents. A data path selects the
 * records, a data ID names each one, and a binary flag bypasses both. None of the three properties
 * is marked required.
 */
package com.ixsadex.connector.plugins.rest.config.request.root;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface RootMappingProperties extends Model {
  /**
   * Accepts plain keys and JsonPath forms such as objects[*] or $.objects[*]. Left empty, it gives
   * one document per response.
   */
  @Property(
      order = 1,
      title = "Data Path",
      description = "The path to access a specific data object within a response. " +
          "E.g. in order to extract a list of elements named with key 'objects', the DataPath would be 'objects', each element will be indexed as a separate solr-document. " +
          "If not provided, the entire response body will be indexed as a single solr-document. " +
          "This property also accepts JsonPath expressions e.g. objects, objects[*] or $.objects[*]. "
  )
  @StringSchema
  String dataPath();

  /**
   * Applied to each record picked by the data path, not to the whole response.
   */
  @Property(
      order = 2,
      title = "Data ID",
      description = "The identifier key for the data objects extracted with the 'Data Path', which value will be the solr-document's ID. " +
          "If not provided, a random UUID will be used. " +
          "This property also accepts JsonPath expressions"
  )
  @StringSchema
  String dataId();

  /**
   * Declared as a boxed Boolean, so it may be null when unset.
   */
  @Property(
      order = 3,
      title = "Send as Binary Response",
      description = "If true, the response will be sent as Binary Data to Fusion, properties 'Data ID' " +
          "and 'Data Path' will be ignored and pagination will not be performed."
  )
  @BooleanSchema
  Boolean binaryResponse();
}
