// Stand-in for the Kaltura Java client library (not served here): reads an API error from a JSON answer.
package com.kaltura.client.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kaltura.client.types.APIException;

public final class GsonParser {

  private GsonParser() {
  }

  /** The error of {@code {"objectType":"KalturaAPIException","code":...,"message":...}} (or wrapped in "result"). */
  public static APIException parseException(String response) {
    JsonObject json = JsonParser.parseString(response).getAsJsonObject();
    if (json.has("result") && json.get("result").isJsonObject()) {
      json = json.getAsJsonObject("result");
    }
    JsonElement code = json.get("code");
    JsonElement message = json.get("message");
    return new APIException(code == null || code.isJsonNull() ? null : code.getAsString(),
        message == null || message.isJsonNull() ? null : message.getAsString());
  }
}
