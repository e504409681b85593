/*
 * Picks the concrete Source subclass for a JSON object and hands the object back to Gson's context
 * to deserialize as that class. The kind comes from an explicit "item_type" or "type" field, or
 * else is inferred from which id field is present. An object with none of these throws
 * BoxRuntimeException.
 */
package com.ixsadex.connector.plugins.box.response.deserializer;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.response.FileSource;
import com.ixsadex.connector.plugins.box.response.FolderSource;
import com.ixsadex.connector.plugins.box.response.GroupSource;
import com.ixsadex.connector.plugins.box.response.Source;
import com.ixsadex.connector.plugins.box.response.UserSource;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON deserializer for Source objects.
 *
 */
public class SourceDeserializer implements JsonDeserializer<Source> {
  private static final String FOLDER_TYPE = "folder";
  private static final String FILE_TYPE = "file";
  private static final String GROUP_TYPE = "group";
  private static final String USER_TYPE = "user";

  /**
   * Keys are the type strings; any other string read from item_type or type looks up a null class,
   * which is what gets passed to the context.
   */
  private static final Map<String, Class<? extends Source>> SOURCE_CLASSES = ImmutableMap.<String, Class<? extends Source>>builder()
      .put(FOLDER_TYPE, FolderSource.class)
      .put(FILE_TYPE, FileSource.class)
      .put(GROUP_TYPE, GroupSource.class)
      .put(USER_TYPE, UserSource.class).build();

  @Override
  public Source deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    JsonObject jsonObject = json.getAsJsonObject();
    String sourceType;
    // item_type takes priority over type, so {"item_type":"file","type":"event"} resolves to
    // FileSource.
    if (jsonObject.has("item_type")) {
      sourceType = jsonObject.getAsJsonPrimitive("item_type").getAsString();
    } else if (jsonObject.has("type")) {
      sourceType = jsonObject.getAsJsonPrimitive("type").getAsString();
    } else if (jsonObject.has("group_id")) {
      sourceType = GROUP_TYPE;
    } else if (jsonObject.has("file_id")) {
      sourceType = FILE_TYPE;
    } else if (jsonObject.has("folder_id")) {
      sourceType = FOLDER_TYPE;
    } else {
      throw BoxRuntimeException.builder().message("No supported source type: " + jsonObject.toString()).build();
    }

    return context.deserialize(json, SOURCE_CLASSES.get(sourceType));
  }
}
