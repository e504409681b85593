/*
 * Declares the response-parsing settings as annotated accessor methods. Each accessor has a
 * Property annotation giving its title, description and display order, plus a schema annotation
 * for its type. Five accessors return strings and one returns a boolean. The order values run from
 * 1 to 6 in declaration order.
 */
package com.ixsadex.connector.plugins.rest.config.request.parse;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Every accessor here is abstract with no default, so whatever builds this configuration supplies
 * all six values.
 */
public interface ResponseConfiguration extends Model {

  @Property(title = "Data Path",
      description = "The path to access a specific data object within a response. For example, to " +
          "extract a list of elements named with key 'objects', the DataPath would be 'objects', with each element " +
          "indexed as a separate Solr document. If not provided, the entire response body will be indexed as a " +
          "single Solr document. This property also accepts JsonPath expressions, such as objects, objects[*] or " +
          "$.objects[*]. ", order = 1)
  @StringSchema
  String dataPath();

  @Property(title = "Data ID",
      description = "The identifier key for the data objects extracted with 'Data Path'. This value will be used " +
          "to build the Solr document's ID. If not provided, a random UUID will be used. This property also accepts " +
          "JsonPath expressions.", order = 2)
  @StringSchema
  String dataId();

  /**
   * The method name parentIdKey differs from the title Parent Data Key, so code that reads this
   * value calls parentIdKey.
   */
  @Property(title = "Parent Data Key",
      description = "Set only if configuring a child request. Map to a key from the parent object, whose value " +
          "will be used to replace the ${LW_PARENT_DATA_KEY} variable in the child request configuration (endpoint, " +
          "query parameters, or body).For example, endpoint: /api/path/${LW_PARENT_DATA_KEY}/additionalInfo.",
      order = 3)
  @StringSchema
  String parentIdKey();

  /**
   * This returns a path string, although the method name reads parentNestedData.
   */
  @Property(title = "Parent Nested Data Path",
      description = "Set only if configuring a child request. Specifies the path to a nested object within the " +
          "Parent Data. When this is set, the 'Parent Data Key' should point to the 'id' or 'key' of the nested " +
          "object. If the nested object is a list, this will be iterated to perform a request per each item.",
      order = 4,
      hints = "advanced")
  @StringSchema
  String parentNestedData();

  /**
   * This and Parent Nested Data Path are the only properties with the advanced hint; the other
   * four have no hint.
   */
  @Property(title = "Custom Solr Field",
      description = "Set only if configuring a child request. This field is used to store the child data within " +
          "the parent data objects. If not set, the child data object will be indexed as an individual Solr document.",
      order = 5,
      hints = "advanced")
  @StringSchema
  String customSolrField();

  /**
   * This returns a primitive boolean, so unlike the string accessors it can never yield null.
   */
  @Property(title = "Parse as Binary Data", description = "Enable to send the response as Binary Data to the " +
      "Fusion Parsers. When enabled, properties 'DataPath, DataId, CustomSolrField' will be ignored, pagination " +
      "will not be performed, and children requests will be ignored.", order = 6)
  @BooleanSchema
  boolean binaryResponse();

}
