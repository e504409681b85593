// Stand-in for the connector host's plugin API: the fluent writer of an item's fields or metadata.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MapBuilder {

  MapBuilder merge(Map<String, Object> values);

  MapBuilder setString(String key, String value);

  MapBuilder setStrings(String key, List<String> values);

  MapBuilder setInteger(String key, Integer value);

  MapBuilder setIntegers(String key, List<Integer> values);

  MapBuilder setLong(String key, Long value);

  MapBuilder setLongs(String key, List<Long> values);

  MapBuilder setFloat(String key, Float value);

  MapBuilder setFloats(String key, List<Float> values);

  MapBuilder setDouble(String key, Double value);

  MapBuilder setDoubles(String key, List<Double> values);

  MapBuilder setBoolean(String key, Boolean value);

  MapBuilder setBooleans(String key, List<Boolean> values);

  MapBuilder setDate(String key, Date value);

  MapBuilder setDates(String key, List<Date> values);

  MapBuilder setLocalDateTime(String key, LocalDateTime value);

  MapBuilder setLocalDateTimes(String key, List<LocalDateTime> values);
}
