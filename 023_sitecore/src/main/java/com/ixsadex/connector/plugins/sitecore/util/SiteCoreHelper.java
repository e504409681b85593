package com.ixsadex.connector.plugins.sitecore.util;

import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreDefaultProcessor;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for operations related to SiteCore
 */
public class SiteCoreHelper {

  private SiteCoreHelper() {
  }

  private static final Logger logger = LoggerFactory.getLogger(SiteCoreHelper.class);

  /**
   * Retrieves the item type from the meta data map
   *
   * @param fetchInput used to get meta data map
   * @return item type
   */
  public static Type getType(FetchInput fetchInput) {
    // Null or empty metadata gives UNKNOWN without reading the type key.
    if (fetchInput.getMetadata() == null || fetchInput.getMetadata().isEmpty()) {
      return Type.UNKNOWN;
    }
    String typeString = (String) fetchInput.getMetadata().get(SiteCoreConstants.MSG_TYPE);
    // The value must match a Type constant name exactly, case included. Any other name maps to
    // UNKNOWN.
    try {
      return Type.valueOf(typeString);
    } catch (IllegalArgumentException e) {
      return Type.UNKNOWN;
    }
  }

  /**
   * Removes redundant parameters from media item url
   *
   * @param mediaItemURL media item url with unnecessary parameters, like: {scheme}://{host}/{mediaitem}.ashx{#hash}
   * @return media item url without redundant data, like: {scheme}://{host}/{mediaitem}.ashx
   * @throws Exception if the url does not contain the media extension
   */
  public static String removeParameters(String mediaItemURL) throws Exception {
    int index = mediaItemURL.lastIndexOf(SiteCoreConstants.MEDIA_EXTENSION);
    if (index == -1) {
      throw new Exception(String.format("Invalid Media Item URL: [%s]", mediaItemURL));
    }
    return mediaItemURL.substring(0, index + SiteCoreConstants.MEDIA_EXTENSION.length());
  }

  /**
   * Checks if item is media item
   *
   * @param sitecoreItem an item to check
   * @return {@code true}: if item contains SiteCoreConstants.MEDIA_LIBRARY_PATH in Item path;
   * {@code false}: otherwise
   */
  public static boolean isMediaItem(SiteCoreItem sitecoreItem) {
    // A null item or null path gives false. The check is a case-sensitive substring match.
    return Optional.ofNullable(sitecoreItem)
        .map(SiteCoreItem::getItemPath)
        .map(itemPath -> itemPath.contains(SiteCoreConstants.MEDIA_LIBRARY_PATH))
        .orElse(false);
  }

  /**
   * Generates the name of media items based on Display Name and Extension provided by response.
   *
   * @param item the response representing the media item.
   * @return the basic name of the media item.
   */
  public static String buildMediaItemName(SiteCoreItem item) {
    // Nothing is checked for null, so a missing part prints as "null". For example, "Logo" and
    // "png" give "Logo.png".
    return String.format("%s.%s", item.getDisplayName(), item.getExtension());
  }

  /**
   * Loads a stream from given file path and reads it as a list of strings.
   * If the file cannot be opened, returns list with one unknown field type name.
   *
   * @param filePath name of the file that contains field names
   * @return List of strings that specify sitecore field types. If file cannot be loaded, return only one field type 'unknown'
   */
  public static List<String> loadDefaultFieldTypes(String filePath) {
    try {
      // A missing resource yields a null stream, and the reader constructor then fails. The outer
      // catch turns that into the single "unknown" entry.
      InputStream inputStream = SiteCoreDefaultProcessor.class.getClassLoader().getResourceAsStream(filePath);

      List<String> response = new ArrayList<>();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
        String line;
        while ((line = br.readLine()) != null) {
          response.add(line);
        }
      } catch (IOException e) {
        // An IOException while reading returns the lines read so far, possibly none, not the
        // "unknown" fallback.
        logger.warn("Can not load file: [{}]", filePath, e);
      }
      return response;
    } catch (Exception e) {
      logger.warn("Can not load file: [{}]", filePath, e);
      // The fallback list is immutable.
      return Collections.singletonList(SiteCoreConstants.UNKNOWN_FIELD_TYPE);
    }
  }
}
