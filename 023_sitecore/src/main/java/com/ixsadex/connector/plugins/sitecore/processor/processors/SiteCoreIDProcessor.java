package com.ixsadex.connector.plugins.sitecore.processor.processors;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Link and list fields hold item ids, "{ID1}|{ID2}": the list of ids as the item documents carry
 * them (lower case, no braces). No ids give no value.
 */
public class SiteCoreIDProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if (text == null) {
      return null;
    }
    List<String> ids = Arrays.stream(text.split("\\|"))
        .map(id -> id.trim().replace("{", "").replace("}", "").toLowerCase())
        .filter(id -> !id.isEmpty())
        .collect(Collectors.toList());
    return ids.isEmpty() ? null : ids;
  }
}
