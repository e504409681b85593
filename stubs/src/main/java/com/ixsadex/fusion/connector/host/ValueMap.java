// Stand-in for the connector host's field and metadata writer (MapBuilder) over a map.
package com.ixsadex.fusion.connector.host;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ValueMap implements MapBuilder {

  final Map<String, Object> map = new LinkedHashMap<>();

  private MapBuilder set(String key, Object value) {
    map.put(key, value);
    return this;
  }

  @Override
  public MapBuilder merge(Map<String, Object> values) {
    if (values != null) {
      map.putAll(values);
    }
    return this;
  }

  @Override
  public MapBuilder setString(String key, String value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setStrings(String key, List<String> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setInteger(String key, Integer value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setIntegers(String key, List<Integer> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setLong(String key, Long value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setLongs(String key, List<Long> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setFloat(String key, Float value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setFloats(String key, List<Float> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setDouble(String key, Double value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setDoubles(String key, List<Double> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setBoolean(String key, Boolean value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setBooleans(String key, List<Boolean> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setDate(String key, Date value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setDates(String key, List<Date> values) {
    return set(key, values);
  }

  @Override
  public MapBuilder setLocalDateTime(String key, LocalDateTime value) {
    return set(key, value);
  }

  @Override
  public MapBuilder setLocalDateTimes(String key, List<LocalDateTime> values) {
    return set(key, values);
  }
}
