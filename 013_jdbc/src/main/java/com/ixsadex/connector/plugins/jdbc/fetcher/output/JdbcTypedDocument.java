/*
 * Adapts one JDBC row into a TypedDocument whose ids come from the RowInput and whose fields come
 * from a column-value map. fields() passes the map to toMapBuilder, which picks a MapBuilder
 * setter by each value's runtime type. Collections go to fromColl, which picks a list setter by
 * the single class of their elements. CLOB values, single or in a list, are read fully into
 * strings by fromClob. Metadata is always empty.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher.output;

import com.ixsadex.connector.plugins.jdbc.input.RowInput;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JdbcTypedDocument implements TypedDocument {
    /**
     * Supplies the parent and row ids; the map below is kept by reference, not copied.
     */
    private final RowInput input;
    private final Map<String, Object> fields;

    public JdbcTypedDocument(final RowInput input, final Map<String, Object> fields) {
        this.input = input;
        this.fields = fields;
    }

    @Override
    public Consumer<MapBuilder> metadata() {
        return m -> {
        };
    }

    @Override
    public Consumer<MapBuilder> fields() {
        // The returned consumer reads the map only when it is applied, so it sees the map's
        // contents at that moment.
        return toMapBuilder(fields);
    }

    @Override
    public String parentId() {
        return input.parentId();
    }

    @Override
    public String getId() {
        return input.inputId();
    }

    /**
     * Writes each non-null map value into the builder using the setter matching its JDBC value type.
     *
     * @param map column values by field name
     * @return consumer filling a {@link MapBuilder}
     */
    public static Consumer<MapBuilder> toMapBuilder(Map<String, Object> map) {
        // The order of the checks matters: Timestamp extends java.util.Date and must be tested
        // before Date, or timestamps would skip the conversion to LocalDateTime.
        return m -> map.forEach((k, v) -> {
            // A null value is skipped, so the key is left out of the builder rather than set to
            // null.
            if (v == null) {
                log.warn("Skipping null value from key={}", k);
            } else if (v instanceof Integer) {
                m.setInteger(k, (int) v);
            } else if (v instanceof Long) {
                m.setLong(k, (long) v);
            } else if (v instanceof Float) {
                m.setFloat(k, (float) v);
            } else if (v instanceof Double) {
                m.setDouble(k, (double) v);
            } else if (v instanceof Clob) {
                m.setString(k, fromClob((Clob) v));
            } else if (v instanceof BigInteger) {
                // longValue keeps only the low 64 bits, so a value beyond the long range wraps
                // instead of failing.
                m.setLong(k, ((BigInteger) v).longValue());
            } else if (v instanceof BigDecimal) {
                BigDecimal bigDecimal = (BigDecimal) v;
                // Whole numbers go to setLong: 0.00 by the signum test, 1E+3 (scale -3) by the
                // scale test, and 12.00 (scale 2) because stripping zeros gives 12 with scale 0.
                // By contrast, 12.50 strips to 12.5 with scale 1 and is written with setDouble as
                // 12.5.
                if (bigDecimal.signum() == 0 || bigDecimal.scale() <= 0 || bigDecimal.stripTrailingZeros().scale() <= 0) {
                    m.setLong(k, bigDecimal.longValue());
                } else {
                    m.setDouble(k, bigDecimal.doubleValue());
                }
            } else if (v instanceof String) {
                m.setString(k, (String) v);
            } else if (v instanceof Boolean) {
                m.setBoolean(k, (boolean) v);
            } else if (v instanceof Timestamp) {
                m.setLocalDateTime(k, ((Timestamp) v).toLocalDateTime());
            } else if (v instanceof LocalDateTime) {
                m.setLocalDateTime(k, (LocalDateTime) v);
            } else if (v instanceof Date) {
                // Only dates that are not Timestamps reach here, for example java.sql.Date, and
                // they are passed on unconverted.
                m.setDate(k, (Date) v);
            } else if (v instanceof Collection) {
                // A failure in one collection is caught here, so forEach goes on with the
                // remaining keys.
                try {
                    fromColl(k, (Collection<?>) v, m);
                } catch (Exception ex) {
                    log.warn("Metadata with key={} not added", k);
                    log.debug("Problem adding collection Metadata with key={}", k, ex);
                }
            } else {
                // Any other type, such as a byte array, is dropped with a warning that names its
                // class.
                log.warn("Metadata with key={}, type={} not added", k, v.getClass());
            }
        });
    }

    /**
     * Writes a collection as one typed list, choosing the setter from the distinct runtime classes
     * of its non-null elements. Null elements are dropped from every list.
     */
    private static void fromColl(String key, Collection<?> values, MapBuilder mapBuilder) {
        Set<Class> types = values.stream().filter(Objects::nonNull).map(Object::getClass)
            .collect(Collectors.toSet());
        // An empty or all-null collection yields no classes and falls to the string branch below,
        // which writes an empty list. Mixed classes such as [1, "a"] also go there and become
        // ["1", "a"].
        if (types.size() == 1) {
            Class clazz = types.iterator().next();
            // Clob, Timestamp and Date are tested as supertypes because drivers return subclasses. The other
            // checks match only that exact class.
            if (Clob.class.isAssignableFrom(clazz)) {
                List<String> strings = values.stream().filter(Objects::nonNull)
                    .map(object -> fromClob((Clob) object))
                    .collect(Collectors.toList());
                mapBuilder.setStrings(key, strings);
            } else if (clazz.isAssignableFrom(Integer.class)) {
                List<Integer> integers = values.stream().filter(Objects::nonNull)
                    .map(Integer.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setIntegers(key, integers);
            } else if (clazz.isAssignableFrom(Long.class)) {
                List<Long> longs = values.stream().filter(Objects::nonNull)
                    .map(Long.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setLongs(key, longs);
            } else if (clazz.isAssignableFrom(Float.class)) {
                List<Float> floats = values.stream().filter(Objects::nonNull)
                    .map(Float.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setFloats(key, floats);
            } else if (clazz.isAssignableFrom(Double.class)) {
                List<Double> doubles = values.stream().filter(Objects::nonNull)
                    .map(Double.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setDoubles(key, doubles);
            } else if (clazz.isAssignableFrom(BigInteger.class)) {
                List<Long> longs = values.stream().filter(Objects::nonNull)
                    .map(object -> ((BigInteger) object).longValue())
                    .collect(Collectors.toList());
                mapBuilder.setLongs(key, longs);
            } else if (clazz.isAssignableFrom(BigDecimal.class)) {
                // Unlike a single BigDecimal, which may become a long, a list always becomes
                // doubles, so [12.00, 3] is written as [12.0, 3.0].
                List<Double> doubles = values.stream().filter(Objects::nonNull)
                    .map(object -> ((BigDecimal) object).doubleValue())
                    .collect(Collectors.toList());
                mapBuilder.setDoubles(key, doubles);
            } else if (clazz.isAssignableFrom(String.class)) {
                List<String> strings = values.stream().filter(Objects::nonNull)
                    .map(String.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setStrings(key, strings);
            } else if (Timestamp.class.isAssignableFrom(clazz)) {
                List<LocalDateTime> dates = values.stream().filter(Objects::nonNull)
                    .map(object -> ((Timestamp) object).toLocalDateTime())
                    .collect(Collectors.toList());
                mapBuilder.setLocalDateTimes(key, dates);
            } else if (clazz.isAssignableFrom(Boolean.class)) {
                List<Boolean> booleans = values.stream().filter(Objects::nonNull)
                    .map(Boolean.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setBooleans(key, booleans);
            } else if (clazz.isAssignableFrom(LocalDateTime.class)) {
                List<LocalDateTime> dates = values.stream().filter(Objects::nonNull)
                    .map(LocalDateTime.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setLocalDateTimes(key, dates);
            } else if (Date.class.isAssignableFrom(clazz)) {
                List<Date> dates = values.stream().filter(Objects::nonNull)
                    .map(Date.class::cast)
                    .collect(Collectors.toList());
                mapBuilder.setDates(key, dates);
            } else {
                log.warn("Metadata with key={} not added", key);
            }
        } else {
            // Each element is converted with toString, so [1, 2L] has two classes (Integer and
            // Long) and becomes ["1", "2"].
            List<String> strings = values.stream().filter(Objects::nonNull)
                .map(object -> Objects.toString(object, "NULL"))
                .collect(Collectors.toList());
            mapBuilder.setStrings(key, strings);
        }
    }

    /**
     * Reads the whole CLOB into memory one character at a time, and try-with-resources closes the
     * reader. Any failure is logged and turned into the marker string "-error-", so the field
     * still gets a value.
     */
    private static String fromClob(final Clob clob) {
        try (Reader characterStream = clob.getCharacterStream()) {
            StringBuilder stringBuilder = new StringBuilder();
            int character = characterStream.read();
            while (character != -1) {
                stringBuilder.append((char) character);
                character = characterStream.read();
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            log.warn("Problem reading CLOB {}", e.getMessage());
            log.debug("CLOB Error", e);
        }
        return "-error-";
    }
}
