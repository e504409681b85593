// Stand-in for the connector host's config materialisation: a model interface as a dynamic proxy over a map.
package com.ixsadex.fusion.schema;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Method name = key. Nested model interfaces are nested maps (a missing one is null), lists and sets
 * of models are lists of maps; numbers are converted to the return type, primitives are never null,
 * and the schema annotations give the defaults of missing values.
 */
final class ModelProxy implements InvocationHandler {

  private final Class<?> type;
  private final Map<String, Object> data;

  private ModelProxy(Class<?> type, Map<String, Object> data) {
    this.type = type;
    this.data = data;
  }

  static <T> T create(Class<T> type, Map<String, Object> data) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new ModelProxy(type, data)));
  }

  /** The name of the property a getter (a method reference) reads, found by calling it on a recording proxy. */
  static <T> String propertyName(Class<T> type, Function<T, ?> getter) {
    AtomicReference<String> name = new AtomicReference<>();
    T recorder = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      name.set(m.getName());
      return m.getReturnType().isPrimitive() ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
    }));
    getter.apply(recorder);
    if (name.get() == null) {
      throw new IllegalArgumentException("The getter calls no method of " + type.getName());
    }
    return name.get();
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    int argc = args == null ? 0 : args.length;
    if (name.equals("equals") && argc == 1) {
      return args[0] != null && Proxy.isProxyClass(args[0].getClass())
          && Proxy.getInvocationHandler(args[0]) instanceof ModelProxy o && o.type == type && o.data.equals(data);
    }
    if (name.equals("hashCode") && argc == 0) {
      return type.hashCode() * 31 + data.hashCode();
    }
    if (name.equals("toString") && argc == 0) {
      return type.getName().substring(type.getName().lastIndexOf('.') + 1) + data;
    }
    if (name.equals("_type") && argc == 0) {
      return type;
    }
    if (name.equals("_data") && argc == 0) {
      return data;
    }
    if (method.isDefault()) {
      return InvocationHandler.invokeDefault(proxy, method, args);
    }
    if (argc > 0) {
      throw new UnsupportedOperationException(method.toString());
    }
    // The most specific redeclaration in the proxy's interface gives the return type and the defaults.
    Method own = type.getMethod(name);
    Type returnType = TypeToken.of(type).resolveType(own.getGenericReturnType()).getType();
    Object value = data.get(name);
    if (value == null) {
      value = defaultValue(own);
      if (value == null && own != method) {
        value = defaultValue(method);
      }
    }
    return convert(value, returnType);
  }

  private static Object defaultValue(Method m) {
    StringSchema s = m.getAnnotation(StringSchema.class);
    if (s != null && !s.defaultValue().equals(SchemaAnnotations.NO_DEFAULT)) {
      return s.defaultValue();
    }
    NumberSchema n = m.getAnnotation(NumberSchema.class);
    if (n != null && !Double.isNaN(n.defaultValue())) {
      return n.defaultValue();
    }
    BooleanSchema b = m.getAnnotation(BooleanSchema.class);
    if (b != null) {
      return b.defaultValue();
    }
    ArraySchema a = m.getAnnotation(ArraySchema.class);
    if (a != null && !a.defaultValue().isBlank()) {
      return new Gson().fromJson(a.defaultValue(), List.class);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static Object convert(Object value, Type type) {
    Class<?> raw = TypeToken.of(type).getRawType();
    if (value == null) {
      return raw.isPrimitive() ? Array.get(Array.newInstance(raw, 1), 0) : null;
    }
    if (Collection.class.isAssignableFrom(raw)) {
      Type element = type instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
      Collection<Object> out = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
      for (Object v : value instanceof Collection<?> c ? c : List.of(value)) {
        out.add(convert(v, element));
      }
      return out;
    }
    if (raw.isInterface() && value instanceof Map<?, ?> map && !Map.class.isAssignableFrom(raw)) {
      return create(raw, (Map<String, Object>) map);
    }
    Class<?> boxed = TypeToken.of(raw).wrap().getRawType();
    if (Number.class.isAssignableFrom(boxed) && (value instanceof Number || value instanceof String)) {
      Number n = value instanceof Number num ? num : Double.valueOf((String) value);
      if (boxed == Integer.class) {
        return n.intValue();
      } else if (boxed == Long.class) {
        return n.longValue();
      } else if (boxed == Double.class) {
        return n.doubleValue();
      } else if (boxed == Float.class) {
        return n.floatValue();
      } else if (boxed == Short.class) {
        return n.shortValue();
      } else if (boxed == Byte.class) {
        return n.byteValue();
      }
      return n;
    }
    if (boxed == Boolean.class && value instanceof String s) {
      return Boolean.parseBoolean(s);
    }
    if (raw == String.class && !(value instanceof String)) {
      boolean whole = value instanceof Double d && d == Math.rint(d) && !d.isInfinite();
      return whole ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
    }
    return value;
  }
}
