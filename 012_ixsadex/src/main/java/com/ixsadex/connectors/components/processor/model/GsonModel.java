package com.ixsadex.connectors.components.processor.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.connectors.components.processor.model.gson.AnnotationExclusionStrategy;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableListTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableMapTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.ImmutableSetTypeAdapterFactory;
import com.ixsadex.connectors.components.processor.model.gson.LWFieldNamingStrategy;
import com.ixsadex.connectors.components.processor.model.gson.MapBuilderHelper;
import com.ixsadex.connectors.components.processor.model.gson.MapMetadataDeserializer;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.connectors.components.processors.NotFoundInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts connector models to and from metadata and field maps through Gson, keeping the concrete
 * class name in the metadata so a fetch input can be rebuilt as the same model type.
 */
public class GsonModel {

  private static final Logger logger = LoggerFactory.getLogger(GsonModel.class);

  /**
   * Metadata key that holds the model's canonical class name; of(Map) needs it to choose the class
   * to deserialize into.
   */
  private static final String ITEM_TYPE = "_input_type_";

  /**
   * Interface that must be implemented on each model class
   */
  public interface TypedInput {

    /**
     * Id of the input resource; its meaning depends on the kind of model.
     */
    String inputId();

    //<editor-fold desc="Serialize helpers">
    /**
     * To item.Builder, with type in _input_type_ metadata
     */
    default Consumer<MapBuilder> toItemMetadata() {
      // Keeps _input_type_ so that of(FetchInput) can later rebuild the model from this metadata.
      final Map<String, Object> metadata = ItemHelperSerializer.typedMap(this);
      return MapBuilderHelper.toMapBuilder(metadata);
    }

    /**
     * To item.Builder, without id and _input_type_, with crawl hostname
     */
    default Consumer<MapBuilder> toItemFields() {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serialize(this), Collections.emptyMap());
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * To item.Builder, without id and _input_type_, with added fields from other
     */
    default Consumer<MapBuilder> toItemFields(final Object other) {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serialize(this), ItemHelperSerializer.serializeWithExclude(other));
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * To item.Builder, without id and _input_type_, with added fields
     */
    default Consumer<MapBuilder> toItemFields(final Map<String, Object> additionalFields) {
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serialize(this), additionalFields);
      return MapBuilderHelper.toMapBuilder(fields);
    }

    /**
     * To item.Builder, without id and _input_type_, with added fields from other and added fields
     */
    default Consumer<MapBuilder> toItemFields(
        final Object other, final Map<String, Object> additionalFields) {
      // Fields from other overwrite this model's fields on a key clash, and additionalFields then
      // overwrite both. Neither can supply id or _input_type_, because toFields removes them last.
      final Map<String, Object> fields = ItemHelperSerializer.toFields(
          ItemHelperSerializer.serialize(this), ItemHelperSerializer.serializeWithExclude(other));
      return MapBuilderHelper.toMapBuilder(ItemHelperSerializer.toFields(fields, additionalFields));
    }

    //</editor-fold>
  }

  /**
   * Get TypedInput object with content id and possible metadata
   *
   * @param input fetch Input
   * @return typed input
   */
  public static TypedInput of(final FetchInput input) {
    // An input without an id yields InitialInput without reading its metadata.
    if (!input.hasId()) {
      return new InitialInput();
    }

    // A missing type key or an unknown class yields a NotFoundInput holding the error instead of
    // throwing. A type value that is not a String throws ClassCastException, which is not caught
    // here.
    try {
      // convert from metadata, which keeps the input type
      return of(input.getMetadata());
    } catch (ClassNotFoundException | IllegalArgumentException e) {
      logger.error("Input={} class not found", input.getId(), e);
      return NotFoundInput.builder()
          .inputId(input.getId())
          .error(e.getMessage())
          .build();
    }
  }

  /**
   * Create Typed model from metadata map.
   *
   * @param raw metadata
   * @return typed input
   * @throws ClassNotFoundException if class from metadata not found
   */
  public static TypedInput of(final Map<String, Object> raw) throws ClassNotFoundException {
    // Null metadata is treated as empty, so it ends in the missing-type exception below.
    final Map<String, Object> mapRaw = Optional.ofNullable(raw).orElse(new HashMap<>());
    final String rawType = (String) mapRaw.get(ITEM_TYPE);

    if (rawType == null) {
      throw new IllegalArgumentException("Metadata without _type_");
    }
    logger.trace("Item raw.type={}", rawType);

    final Class<? extends TypedInput> c = (Class<? extends TypedInput>) Class.forName(rawType);
    logger.debug("Item type={} from raw={}", c.getSimpleName(), rawType);
    return ItemHelperSerializer.mapToTypedInput(mapRaw, c);
  }

  private static class ItemHelperSerializer {

    /**
     * The anonymous subclass captures the full generic type Map<String, Object>.
     */
    private static final Type METADATA_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Gson instances are thread-safe, so one shared instance of each is built once.
     */
    private static final Gson METADATA_GSON = metadataBuilder().create();
    private static final Gson FIELDS_GSON = fieldsBuilder().create();

    static GsonBuilder metadataBuilder() {
      // Only metadata maps use LWFieldNamingStrategy. Field maps keep Gson's default naming, so
      // the same property can get different keys in the two maps.
      return genericBuilder()
          .setFieldNamingStrategy(new LWFieldNamingStrategy())
          .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create());
    }

    static GsonBuilder genericBuilder() {
      // Gson cannot build Guava immutable collections by reflection, so these factories are
      // required to read models that have ImmutableMap, ImmutableSet or ImmutableList fields.
      return new GsonBuilder()
          // Immutable
          .registerTypeAdapterFactory(new ImmutableMapTypeAdapterFactory())
          .registerTypeAdapter(ImmutableMap.class, ImmutableMapTypeAdapterFactory.newCreator())
          .registerTypeAdapterFactory(new ImmutableSetTypeAdapterFactory())
          .registerTypeAdapter(ImmutableSet.class, ImmutableSetTypeAdapterFactory.newCreator())
          .registerTypeAdapterFactory(new ImmutableListTypeAdapterFactory())
          .registerTypeAdapter(ImmutableList.class, ImmutableListTypeAdapterFactory.newCreator())
          // Abstract AutoValue models annotated @GenerateTypeAdapter are read and written by their
          // generated adapters
          .registerTypeAdapterFactory(GenerateTypeAdapter.FACTORY)
          .registerTypeAdapter(METADATA_TYPE, MapMetadataDeserializer.create());
    }

    static GsonBuilder fieldsBuilder() {
      // Fields use the exclusion strategy, while metadata does not, so metadata can carry
      // properties that never reach item fields.
      return genericBuilder()
          .setExclusionStrategies(new AnnotationExclusionStrategy());
    }

    /**
     * Deserialize a Metadata map to instance of T Object.
     */
    static <T extends TypedInput> T mapToTypedInput(final Map<String, Object> map, final Class<T> clazz) {
      return toMap(map, clazz);
    }

    /**
     * Deserialize metadata to instance of T Object.
     */
    static <T> T toMap(final Map<String, Object> map, final Class<T> clazz) {
      // Going through a JSON tree lets plain map values be re-read into the typed fields of clazz.
      return METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(map), clazz);
    }

    /**
     * Serialize to Map of (Model) Type
     *
     * @param model to map
     * @return Map with class
     */
    static <T extends TypedInput> Map<String, Object> typedMap(final T model) {
      final Map<String, Object> item = serialize(model);
      // A type key already produced by the model is kept, not replaced.
      if (!item.containsKey(ITEM_TYPE)) {
        item.put(ITEM_TYPE, model.getClass().getCanonicalName());
      }
      // Remove object id
      item.remove("id");
      return item;
    }

    /**
     * Serialize a Model to Map.
     */
    static <T> Map<String, Object> serialize(final T model) {
      final Map<String, Object> m = METADATA_GSON.fromJson(METADATA_GSON.toJsonTree(model), METADATA_TYPE);
      logger.trace("Serializing type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }

    /**
     * Serialize model to Map ignoring some properties
     */
    static <T> Map<String, Object> serializeWithExclude(final T model) {
      // model must not be null: getClass() is called on it for the trace message.
      final Map<String, Object> m = FIELDS_GSON.fromJson(FIELDS_GSON.toJsonTree(model), METADATA_TYPE);
      logger.trace("Serializing type={}, map={}", model.getClass().getSimpleName(), m);
      return m;
    }

    /**
     * To map item / fields
     *
     * @param fields           item
     * @param additionalFields to add to item
     * @return fields map
     */
    static Map<String, Object> toFields(
        final Map<String, Object> fields, final Map<String, Object> additionalFields) {
      // The hostname is set before additionalFields, so a caller can override it. id and the type
      // key are removed last, so they never survive, even if supplied.
      fields.put("_crawl_hostname", HostnameHelper.HOST_NAME);
      if (additionalFields != null) {
        fields.putAll(additionalFields);
      }
      // Remove object id
      fields.remove("id");
      // Remove type
      fields.remove(ITEM_TYPE);
      return fields;
    }
  }

  /**
   * Get the generic Gson builder, without exclusion strategy
   */
  public static GsonBuilder gsonBuilder() {
    // Has no naming or exclusion strategy, so callers can add their own.
    return ItemHelperSerializer.genericBuilder();
  }
}
