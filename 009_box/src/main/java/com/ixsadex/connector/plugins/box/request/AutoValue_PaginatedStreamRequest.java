/*
 * Holds one immutable stream-pagination request and builds it through a nested builder. The
 * builder's setters reject null, list properties collect through lazily created ImmutableList
 * builders, and build() turns those into lists, defaults untouched lists to empty, checks required
 * properties and then calls the private constructor. Since build() is the only caller of that
 * constructor, every instance has non-null lists and a non-null connection, template,
 * createdAfter, streamPosition and streamType, which equals(), hashCode() and toString() rely on
 * without null checks.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;

final class AutoValue_PaginatedStreamRequest extends PaginatedStreamRequest {

  private final BoxAPIConnection connection;

  private final URLTemplate template;

  /**
   * Passed on with the template by PaginatedRequest.request(); empty when the builder's
   * valuesBuilder() was never called.
   */
  private final ImmutableList<String> values;

  private final ImmutableList<String> fields;

  /**
   * Primitive here, while the builder keeps an Integer so it can tell an unset limit from 0.
   */
  private final int limit;

  private final String createdAfter;

  private final ImmutableList<String> eventTypes;

  private final String streamPosition;

  private final String streamType;

  private AutoValue_PaginatedStreamRequest(
      BoxAPIConnection connection,
      URLTemplate template,
      ImmutableList<String> values,
      ImmutableList<String> fields,
      int limit,
      String createdAfter,
      ImmutableList<String> eventTypes,
      String streamPosition,
      String streamType) {
    this.connection = connection;
    this.template = template;
    this.values = values;
    this.fields = fields;
    this.limit = limit;
    this.createdAfter = createdAfter;
    this.eventTypes = eventTypes;
    this.streamPosition = streamPosition;
    this.streamType = streamType;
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
  public ImmutableList<String> fields() {
    return fields;
  }

  @Override
  public int limit() {
    return limit;
  }

  @Override
  public String createdAfter() {
    return createdAfter;
  }

  @Override
  public ImmutableList<String> eventTypes() {
    return eventTypes;
  }

  @Override
  public String streamPosition() {
    return streamPosition;
  }

  @Override
  public String streamType() {
    return streamType;
  }

  @Override
  public String toString() {
    return "PaginatedStreamRequest{"
        + "connection=" + connection
        + ", template=" + template
        + ", values=" + values
        + ", fields=" + fields
        + ", limit=" + limit
        + ", createdAfter=" + createdAfter
        + ", eventTypes=" + eventTypes
        + ", streamPosition=" + streamPosition
        + ", streamType=" + streamType
        + "}";
  }

  /**
   * Accepts any PaginatedStreamRequest, not only this class, and reads the other side through its
   * accessors. limit is compared with == because it is an int, and the rest with equals(), which
   * cannot meet a null on this side because build() sets every reference field.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PaginatedStreamRequest) {
      PaginatedStreamRequest that = (PaginatedStreamRequest) o;
      return this.connection.equals(that.connection())
          && this.template.equals(that.template())
          && this.values.equals(that.values())
          && this.fields.equals(that.fields())
          && this.limit == that.limit()
          && this.createdAfter.equals(that.createdAfter())
          && this.eventTypes.equals(that.eventTypes())
          && this.streamPosition.equals(that.streamPosition())
          && this.streamType.equals(that.streamType());
    }
    return false;
  }

  /**
   * Folds the fields in declaration order: multiply by 1000003, then XOR the next field's hash,
   * letting int overflow wrap. For example, the first two steps give (1 * 1000003) ^
   * connection.hashCode(). Two instances that are equal under equals() hash the same because both
   * read the same nine fields.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.connection.hashCode();
    h$ *= 1000003;
    h$ ^= this.template.hashCode();
    h$ *= 1000003;
    h$ ^= this.values.hashCode();
    h$ *= 1000003;
    h$ ^= this.fields.hashCode();
    h$ *= 1000003;
    // The int limit is XORed in directly instead of through a hashCode() call.
    h$ ^= this.limit;
    h$ *= 1000003;
    h$ ^= this.createdAfter.hashCode();
    h$ *= 1000003;
    h$ ^= this.eventTypes.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamPosition.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamType.hashCode();
    return h$;
  }

  /**
   * Fields stay mutable until build(), which reads them but never resets them.
   */
  static final class Builder extends PaginatedStreamRequest.Builder {
    private BoxAPIConnection connection;
    private URLTemplate template;
    private ImmutableList.Builder<String> valuesBuilder$;
    private ImmutableList<String> values;
    private ImmutableList.Builder<String> fieldsBuilder$;
    private ImmutableList<String> fields;
    /**
     * Boxed so that null means limit(int) was never called; limit(0) still counts as set.
     */
    private Integer limit;
    private String createdAfter;
    private ImmutableList.Builder<String> eventTypesBuilder$;
    private ImmutableList<String> eventTypes;
    private String streamPosition;
    private String streamType;
    @Override
    public PaginatedStreamRequest.Builder connection(BoxAPIConnection connection) {
      if (connection == null) {
        throw new NullPointerException("Null connection");
      }
      this.connection = connection;
      return this;
    }
    @Override
    public PaginatedStreamRequest.Builder template(URLTemplate template) {
      if (template == null) {
        throw new NullPointerException("Null template");
      }
      this.template = template;
      return this;
    }
    /**
     * Creates the builder once and returns the same one on every later call, so successive
     * value()/values() calls from PaginatedRequest.Builder add to one list instead of replacing
     * it.
     */
    @Override
    public ImmutableList.Builder<String> valuesBuilder() {
      if (valuesBuilder$ == null) {
        valuesBuilder$ = ImmutableList.builder();
      }
      return valuesBuilder$;
    }
    @Override
    public ImmutableList.Builder<String> fieldsBuilder() {
      if (fieldsBuilder$ == null) {
        fieldsBuilder$ = ImmutableList.builder();
      }
      return fieldsBuilder$;
    }
    @Override
    public PaginatedStreamRequest.Builder limit(int limit) {
      this.limit = limit;
      return this;
    }
    @Override
    public PaginatedStreamRequest.Builder createdAfter(String createdAfter) {
      if (createdAfter == null) {
        throw new NullPointerException("Null createdAfter");
      }
      this.createdAfter = createdAfter;
      return this;
    }
    /**
     * Package-private like the abstract method it overrides.
     * PaginatedStreamRequest.Builder.eventTypes() adds to this builder, so calling eventTypes
     * twice appends both lists.
     */
    @Override
    ImmutableList.Builder<String> eventTypesBuilder() {
      if (eventTypesBuilder$ == null) {
        eventTypesBuilder$ = ImmutableList.builder();
      }
      return eventTypesBuilder$;
    }
    @Override
    public PaginatedStreamRequest.Builder streamPosition(String streamPosition) {
      if (streamPosition == null) {
        throw new NullPointerException("Null streamPosition");
      }
      this.streamPosition = streamPosition;
      return this;
    }
    @Override
    public PaginatedStreamRequest.Builder streamType(String streamType) {
      if (streamType == null) {
        throw new NullPointerException("Null streamType");
      }
      this.streamType = streamType;
      return this;
    }
    @Override
    public PaginatedStreamRequest build() {
      // A started list builder wins; otherwise the list keeps any earlier value or becomes empty,
      // so values, fields and eventTypes are optional and never null.
      if (valuesBuilder$ != null) {
        values = valuesBuilder$.build();
      } else if (values == null) {
        values = ImmutableList.of();
      }
      if (fieldsBuilder$ != null) {
        fields = fieldsBuilder$.build();
      } else if (fields == null) {
        fields = ImmutableList.of();
      }
      if (eventTypesBuilder$ != null) {
        eventTypes = eventTypesBuilder$.build();
      } else if (eventTypes == null) {
        eventTypes = ImmutableList.of();
      }
      // Every unset required property is appended with a leading space, so one exception reports
      // all of them. For example, with template and limit unset the message reads "Missing
      // required properties: template limit".
      String missing = "";
      if (connection == null) {
        missing += " connection";
      }
      if (template == null) {
        missing += " template";
      }
      if (limit == null) {
        missing += " limit";
      }
      if (createdAfter == null) {
        missing += " createdAfter";
      }
      if (streamPosition == null) {
        missing += " streamPosition";
      }
      if (streamType == null) {
        missing += " streamType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // limit is auto-unboxed here; the check above ensures it is not null.
      return new AutoValue_PaginatedStreamRequest(
          connection,
          template,
          values,
          fields,
          limit,
          createdAfter,
          eventTypes,
          streamPosition,
          streamType);
    }
  }

}
