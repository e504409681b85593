package com.ixsadex.connector.plugins.sitecore.processor;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreFieldProcessor;
import com.ixsadex.connector.plugins.sitecore.util.SiteCoreConstants;
import com.ixsadex.connector.plugins.sitecore.util.SiteCoreHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Processes every field of an item with the processor bound to the field's type (from the item's
 * metadata section). A type that is missing or not in the field-type list counts as "unknown".
 * With indexMetadata, the metadata section itself is added under "metadata".
 */
public class DefaultSiteCoreItemProcessor implements SiteCoreItemProcessor {

  /**
   * The field types the connector knows, one per line, read once from the classpath.
   */
  public static final String FIELD_TYPES_FILE = "sitecore-field-types.txt";
  private static final List<String> FIELD_TYPES = SiteCoreHelper.loadDefaultFieldTypes(FIELD_TYPES_FILE);

  private final SiteCoreItem item;
  private final Map<String, SiteCoreFieldProcessor> fieldProcessors;
  private final SiteCoreConfig config;

  @Inject
  public DefaultSiteCoreItemProcessor(
      @Assisted SiteCoreItem item,
      Map<String, SiteCoreFieldProcessor> fieldProcessors,
      SiteCoreConfig config
  ) {
    this.item = item;
    this.fieldProcessors = fieldProcessors;
    this.config = config;
  }

  @Override
  public Map<String, Object> process() {
    Map<String, Object> processed = new LinkedHashMap<>();
    item.getFields().forEach((fieldName, value) -> {
      if (SiteCoreConstants.METADATA_FIELD.equals(fieldName)) {
        return;
      }
      String type = item.getFieldType(fieldName);
      if (type == null || !FIELD_TYPES.contains(type)) {
        type = SiteCoreConstants.UNKNOWN_FIELD_TYPE;
      }
      SiteCoreFieldProcessor processor = fieldProcessors.getOrDefault(type,
          fieldProcessors.get(SiteCoreConstants.UNKNOWN_FIELD_TYPE));
      processed.put(fieldName, processor.process(value));
    });
    if (Boolean.TRUE.equals(config.properties().indexMetadata())) {
      processed.put(SiteCoreConstants.METADATA_FIELD, item.getMetadata());
    }
    return processed;
  }
}
