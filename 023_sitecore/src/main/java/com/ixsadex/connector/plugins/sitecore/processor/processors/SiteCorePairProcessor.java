package com.ixsadex.connector.plugins.sitecore.processor.processors;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name value lists are stored URL-encoded, "name1=value1&name2=value2": a map of the names to
 * their values, so the document gets one field per name. An empty list gives no value.
 */
public class SiteCorePairProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if (text == null) {
      return null;
    }
    Map<String, Object> pairs = new LinkedHashMap<>();
    for (String pair : text.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
      String pairValue = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
      pairs.put(name, pairValue);
    }
    return pairs.isEmpty() ? null : pairs;
  }
}
