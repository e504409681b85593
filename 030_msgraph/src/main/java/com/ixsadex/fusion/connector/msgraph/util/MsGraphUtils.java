/*
 * Flattens a tree of JSON elements into one level of fields on an MsGraphObject, joining nested
 * names with dots and array positions with indices. It also builds the form entries for a
 * client-credentials token request, which suit the parameters
 * DefaultOAuthTokenClient.getAccessToken sends.
 */
package com.ixsadex.fusion.connector.msgraph.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsGraphUtils {

  private MsGraphUtils() {
  }

  private static final Logger logger = LoggerFactory.getLogger(MsGraphUtils.class);

  @Deprecated
  public static void processElement(MsGraphObject base, String key, JsonElement element) {
    // fields named "id" are skipped
    if (key.equals("id")) {
      return;
    }
    // The key is normalized before any recursion, so every child path is built on the cleaned
    // parent name.
    String finalKey = normalize(key);
    if (element.isJsonPrimitive()) {
      JsonPrimitive primitive = element.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        base.addField(finalKey, primitive.getAsBoolean());
      } else if (primitive.isNumber()) {
        // Fractional numbers are truncated, so 2.7 is stored as 2.
        base.addField(finalKey, primitive.getAsNumber().longValue());
      } else if (primitive.isString()) {
        // Fields whose name contains "DateTime" are parsed and
        // rewritten as ISO 8601 instants (ie: 2018-12-19T17:21:26Z).
        if (finalKey.contains("DateTime")) {
          // A string that cannot be parsed as an instant throws here. A zero fraction is dropped:
          // 2018-12-19T17:21:26.000Z is stored as 2018-12-19T17:21:26Z.
          base.addField(finalKey, DateTimeFormatter.ISO_INSTANT.format(DateTimeFormatter.ISO_INSTANT.parse(primitive.getAsString())));
        } else {
          base.addField(finalKey, primitive.getAsString());
        }
      }
    } else if (element.isJsonArray()) {
      JsonArray jsonArray = element.getAsJsonArray();
      // The lambda needs a mutable, effectively final counter, so tags holding [a, b] yields
      // tags.0 and tags.1.
      final AtomicInteger index = new AtomicInteger(0);
      jsonArray.forEach(entry -> {
        // we want to flat all data as much as possible
        processElement(base, String.format("%s.%s", finalKey, index.get()), entry);
        index.incrementAndGet();
      });
    } else if (element.isJsonObject()) {
      JsonObject object = element.getAsJsonObject();
      // Only a top-level "id" is skipped, because a nested id arrives as a dotted key such as
      // from.id.
      object.entrySet().forEach(entry ->
          // we want to flat all data as much as possible
          processElement(base, String.format("%s.%s", finalKey, entry.getKey()), entry.getValue()));
    } else {
      // JSON null values are only logged.
      if (logger.isDebugEnabled()) {
        logger.debug("Not recognized entry {}", finalKey);
      }
    }
  }

  public static Map<String,String> buildAccessTokenHeader(String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    // The .default scope asks for the application permissions already granted to this client.
    params.put("scope", "https://graph.microsoft.com/.default");
    params.put("grant_type", "client_credentials");
    return params;
  }

  @Deprecated
  private static String normalize(String fieldName) {
    String response = fieldName;
    // Each run of whitespace becomes one underscore, so "a  b@c" becomes "a_b_c".
    response = response.replaceAll("\\s+", "_");
    response = response.replaceAll("@", "_");
    return response;
  }
}
