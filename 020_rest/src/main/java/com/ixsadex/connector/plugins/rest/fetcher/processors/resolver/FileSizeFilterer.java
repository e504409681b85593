/*
 * Decides whether a parsed object's size falls outside a configured byte range. The size is read
 * from the object at a configured path. The path and both bounds are read once at construction. A
 * missing, unreadable or unparseable size value never excludes an object.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonPathParser;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileSizeFilterer {

  private final String key;
  private final long minimumSize;
  private final long maximumSize;

  @Inject
  public FileSizeFilterer(final RestConfig config) {
    this.key = config.properties().limitDocuments().filterByFileSize().key();
    this.minimumSize = config.properties().limitDocuments().filterByFileSize().minimumSize();
    this.maximumSize = config.properties().limitDocuments().filterByFileSize().maximumSize();
  }

  public boolean isExcluded(final ParsedObject parsedObject) {
    final Object responseValue = parseObject(parsedObject, this.key);
    if (responseValue != null) {
      final Long fileSizeBytes = parseResponseValue(responseValue);
      if (fileSizeBytes != null) {
        // Both bounds are inclusive of kept values and -1 disables the upper bound; e.g. with min
        // 10 and max 100, 5 and 101 are excluded and 100 is kept; with max -1, only values below
        // 10 are excluded.
        return fileSizeBytes < this.minimumSize
            || (this.maximumSize != -1 && fileSizeBytes > this.maximumSize);
      }
    }
    return false;
  }

  private Long parseResponseValue(final Object responseValue) {
    try {
      Long fileSizeBytes = null;
      // Only Long, Integer and String are converted; any other type leaves the result null, which
      // isEexcluded treats as not excluded.
      if (responseValue instanceof Long) {
        fileSizeBytes = (Long) responseValue;
      } else if (responseValue instanceof Integer) {
        fileSizeBytes = ((Integer) responseValue).longValue();
      } else if (responseValue instanceof String) {
        // Remove anything that is not a digit, e.g. thousand separators
        String stringValue = (String) responseValue;
        // Strips every non-digit, so "1,024" becomes "1024"; a string with no digits makes
        // Long.valueOf throw, which the catch turns into null.
        stringValue = stringValue.replaceAll("[^\\d]", "");
        stringValue = stringValue.trim();
        fileSizeBytes = Long.valueOf(stringValue);
      }
      return fileSizeBytes;
    } catch (Exception exception) {
      log.error("Error parsing response for file size value: Response value {} - {}", responseValue, exception.getMessage());
      return null;
    }
  }

  /**
   * Any exception from the path lookup is logged and treated like an absent value, so lookup
   * failures keep the object.
   */
  private Object parseObject(final ParsedObject parsedObject, final String key) {
    try {
      return JsonPathParser.parseObject(parsedObject.mapObject(), key);
    } catch (Exception exception) {
      log.error("Error checking response for exclusion key {} for object id {} - {}", key, parsedObject.objectId(),
          exception.getMessage());
      return null;
    }
  }
}
