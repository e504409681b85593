package com.ixsadex.connector.plugins.box.response.deserializer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixsadex.connector.plugins.box.response.File;
import com.ixsadex.connector.plugins.box.response.Folder;
import com.ixsadex.connector.plugins.box.response.Item;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON deserializer for File and Folder objects from Box REST API.
 *
 */
public class ItemDeserializer implements JsonDeserializer<Item> {
  private static final Map<String, Class<? extends Item>> ITEM_CLASSES = ImmutableMap.<String, Class<? extends Item>>builder()
      .put(Item.Type.FOLDER.getValue(), Folder.class)
      .put(Item.Type.FILE.getValue(), File.class)
      .build();

  @Override
  public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    JsonObject jsonObject = json.getAsJsonObject();
    // An item without a "type" field fails here with IllegalArgumentException before any dispatch.
    Preconditions.checkArgument(jsonObject.has("type"), "Item object must have a type field");
    String itemType = jsonObject.get("type").getAsString();
    // Deserializes as the concrete File or Folder class. Asking for Item again would come back to
    // this deserializer. Only "folder" and "file" are mapped; other types deserialize to null.
    Class<? extends Item> itemClass = ITEM_CLASSES.get(itemType);
    if (itemClass == null) {
      return null;
    }
    return context.deserialize(json, itemClass);
  }
}
