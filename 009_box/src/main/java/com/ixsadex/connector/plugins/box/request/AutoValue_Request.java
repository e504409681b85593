/*
 * Holds one immutable request made of a connection, a URL template, a list of values and a map of
 * parameters, and builds it through the nested builder. List and map contents collect through
 * lazily created Guava builders. build() finishes them or defaults them to empty, then fails with
 * IllegalStateException if connection or template is unset. build() is the only caller of the
 * private constructor, so all four fields are non-null and equals() and hashCode() read them
 * without null checks.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

final class AutoValue_Request extends Request {

  private final BoxAPIConnection connection;

  private final URLTemplate template;

  private final ImmutableList<String> values;

  private final ImmutableMap<String, Object> params;

  private AutoValue_Request(
      BoxAPIConnection connection,
      URLTemplate template,
      ImmutableList<String> values,
      ImmutableMap<String, Object> params) {
    this.connection = connection;
    this.template = template;
    this.values = values;
    this.params = params;
  }

  @Override
  public BoxAPIConnection connection() {
    return connection;
  }

  @Override
  public URLTemplate template() {
    return template;
  }

  @Override
  public ImmutableList<String> values() {
    return values;
  }

  @Override
  public ImmutableMap<String, Object> params() {
    return params;
  }

  @Override
  public String toString() {
    return "Request{"
        + "connection=" + connection
        + ", template=" + template
        + ", values=" + values
        + ", params=" + params
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Request implementation through its accessors, so equality depends only on the
    // four values and not on the concrete class.
    if (o instanceof Request) {
      Request that = (Request) o;
      return this.connection.equals(that.connection())
          && this.template.equals(that.template())
          && this.values.equals(that.values())
          && this.params.equals(that.params());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // h starts at 1, and for each field in turn it is multiplied by 1000003 and XORed with that
    // field's hash, wrapping on int overflow.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.connection.hashCode();
    h$ *= 1000003;
    h$ ^= this.template.hashCode();
    h$ *= 1000003;
    h$ ^= this.values.hashCode();
    h$ *= 1000003;
    h$ ^= this.params.hashCode();
    return h$;
  }

  static final class Builder extends Request.Builder {
    private BoxAPIConnection connection;
    private URLTemplate template;
    private ImmutableList.Builder<String> valuesBuilder$;
    private ImmutableList<String> values;
    /**
     * Filled through paramsBuilder(). Guava's ImmutableMap.Builder.build() throws
     * IllegalArgumentException if the same key was put twice, so a duplicate parameter name shows
     * up as a failure in build().
     */
    private ImmutableMap.Builder<String, Object> paramsBuilder$;
    private ImmutableMap<String, Object> params;
    @Override
    public Request.Builder connection(BoxAPIConnection connection) {
      if (connection == null) {
        throw new NullPointerException("Null connection");
      }
      this.connection = connection;
      return this;
    }
    @Override
    public Request.Builder template(URLTemplate template) {
      if (template == null) {
        throw new NullPointerException("Null template");
      }
      this.template = template;
      return this;
    }
    @Override
    ImmutableList.Builder<String> valuesBuilder() {
      if (valuesBuilder$ == null) {
        valuesBuilder$ = ImmutableList.builder();
      }
      return valuesBuilder$;
    }
    /**
     * Creates one map builder on the first call and hands back the same one afterwards, so
     * parameters added one at a time accumulate.
     */
    @Override
    ImmutableMap.Builder<String, Object> paramsBuilder() {
      if (paramsBuilder$ == null) {
        paramsBuilder$ = ImmutableMap.builder();
      }
      return paramsBuilder$;
    }
    @Override
    public Request build() {
      if (valuesBuilder$ != null) {
        this.values = valuesBuilder$.build();
      } else if (this.values == null) {
        this.values = ImmutableList.of();
      }
      // With no parameters added, the map is empty rather than null.
      if (paramsBuilder$ != null) {
        this.params = paramsBuilder$.build();
      } else if (this.params == null) {
        this.params = ImmutableMap.of();
      }
      // Collects every missing name before throwing; for example, the message ends in " connection
      // template" when neither was set.
      String missing = "";
      if (this.connection == null) {
        missing += " connection";
      }
      if (this.template == null) {
        missing += " template";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Request(
          this.connection,
          this.template,
          this.values,
          this.params);
    }
  }

}
