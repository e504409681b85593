/*
 * Base for paginated requests. Subclasses supply the connection, template, values, fields, limit
 * and their own paging parameters, and request() assembles these into a Request and executes it
 * for the given type. Its Builder uses a self type returned by getThis(), so the shared value and
 * field helpers keep returning the concrete subclass builder during chaining.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.exception.BoxException;

import java.util.List;

public abstract class PaginatedRequest {

  public static final String PARAMETER_LIMIT = "limit";
  public static final String PARAMETER_FIELDS = "fields";

  public abstract BoxAPIConnection connection();

  public abstract URLTemplate template();

  public abstract ImmutableList<String> values();

  public abstract ImmutableList<String> fields();

  public abstract int limit();

  public abstract void additionalParameters(Request.Builder requestBuilder);

  /**
   * The limit goes in first, then the subclass's paging parameters, then the fields, but only when
   * that list is non-empty.
   */
  public <R> R request(TypeToken<R> typeToken) throws BoxException {
    Request.Builder requestBuilder = Request.builder();
    requestBuilder.param(PARAMETER_LIMIT, limit());

    additionalParameters(requestBuilder);

    if (fields() != null && !fields().isEmpty()) {
      requestBuilder.param(PARAMETER_FIELDS, fields());
    }

    return requestBuilder.connection(connection())
        .template(template())
        .values(values())
        .build()
        .request(typeToken);
  }

  public static abstract class Builder<T> {

    /**
     * Each subclass returns itself here; without it, the helpers below could only return this
     * abstract type.
     */
    public abstract T getThis();

    public abstract T connection(BoxAPIConnection connection);

    public abstract T template(URLTemplate template);

    public abstract ImmutableList.Builder<String> valuesBuilder();

    public T value(String value) {
      valuesBuilder().add(value);
      return getThis();
    }

    public T values(List<String> values) {
      valuesBuilder().addAll(values);
      return getThis();
    }

    public abstract ImmutableList.Builder<String> fieldsBuilder();

    public T field(String field) {
      fieldsBuilder().add(field);
      return getThis();
    }

    public T fields(List<String> fields) {
      fieldsBuilder().addAll(fields);
      return getThis();
    }

    public abstract T limit(int limit);
  }
}
