/*
 * Turns JSON text into response objects through one shared Gson instance, which has custom
 * deserializers registered for Item, Source and event types. Both deserialize overloads go to that
 * same instance.
 */
package com.ixsadex.connector.plugins.box.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connector.plugins.box.response.Item;
import com.ixsadex.connector.plugins.box.response.Source;
import com.ixsadex.connector.plugins.box.response.deserializer.EventTypeDeserializer;
import com.ixsadex.connector.plugins.box.response.deserializer.ItemDeserializer;
import com.ixsadex.connector.plugins.box.response.deserializer.SourceDeserializer;
import com.ixsadex.connectors.components.events.EventContext;

import java.lang.reflect.Type;

public class GsonDeserializer {

    private GsonDeserializer() {
    }

    private static final GsonBuilder GSON_BUILDER = new GsonBuilder()
            .registerTypeAdapter(Item.class, new ItemDeserializer())
            .registerTypeAdapter(Source.class, new SourceDeserializer())
            .registerTypeAdapter(EventContext.EventType.class, new EventTypeDeserializer());

    private static final Gson GSON = GSON_BUILDER.create();

    /**
     * Takes a reflective Type so that generic targets, such as a parameterized list, can be read;
     * the result is cast unchecked to the caller's T.
     */
    public static <T> T deserialize(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static  <T> T deserialize(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
