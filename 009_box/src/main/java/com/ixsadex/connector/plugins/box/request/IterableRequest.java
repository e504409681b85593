/*
 * Iterates single items across marker-paginated results. Each iterator() call creates an
 * independent IteratorImpl that fetches the first page immediately and then serves items from that
 * page with a cursor. When the cursor passes the end of the page, it fetches the next page using
 * the marker from the previous response, and it stops when that marker is null or empty. A checked
 * BoxException from any fetch is rethrown as a BoxRuntimeException, since Iterable and Iterator
 * methods cannot throw it.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

@AutoValue
public abstract class IterableRequest<T> implements Iterable<T> {

  private class IteratorImpl implements Iterator<T> {

    /**
     * Null on the first fetch, so PaginatedMarkerRequest sends no marker parameter for the first
     * page.
     */
    private String nextMarker = null;
    private List<T> page;
    private int pageCursor;

    public IteratorImpl() throws BoxException {
      loadNextPage();
    }

    private void loadNextPage() throws BoxException {
      PaginatedMarkerResponse<T> response = PaginatedMarkerRequest.builder()
          .connection(connection())
          .template(template())
          .values(values())
          .fields(fields())
          .limit(limit())
          .nextMarker(nextMarker)
          .build()
          .request(typeToken());

      nextMarker = response.nextMarker;

      page = response.entries;
      pageCursor = 0;
    }

    @Override
    public boolean hasNext() {
      // Example with a 100-item page: after next() has returned items 0 to 99, pageCursor is 100,
      // equal to page.size(), so the code goes on to check the marker and fetch.
      if (pageCursor < page.size()) {
        return true;
      }

      if (Objects.isNull(nextMarker) || nextMarker.isEmpty()) {
        return false;
      } else {
        try {
          loadNextPage();
        } catch (BoxException e) {
          throw BoxRuntimeException.builder()
              .exception(e)
              .message(e.getMessage())
              .errorCode(e.errorCode())
              .build();
        }

        // An empty page ends the iteration even when its marker is non-empty.
        return !page.isEmpty();
      }
    }

    @Override
    public T next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }

      // The post-increment returns the current item and advances the cursor in one step.
      return page.get(pageCursor++);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public abstract BoxAPIConnection connection();

  public abstract URLTemplate template();

  public abstract ImmutableList<String> values();

  public abstract ImmutableList<String> fields();

  public abstract int limit();

  public abstract TypeToken<PaginatedMarkerResponse<T>> typeToken();

  @Override
  public Iterator<T> iterator() {
    try {
      return new IteratorImpl();
    } catch (BoxException e) {
      throw BoxRuntimeException.builder()
          .exception(e)
          .message(e.getMessage())
          .errorCode(e.errorCode())
          .build();
    }
  }

  public static <T> Builder<T> builder() {
    return new AutoValue_IterableRequest.Builder<T>();
  }

  @AutoValue.Builder
  public static abstract class Builder<T> {

    public abstract Builder<T> connection(BoxAPIConnection connection);

    public abstract Builder<T> template(URLTemplate template);

    /**
     * Package-private list builders. value()/values() and field()/fields() only append, so
     * repeated calls accumulate rather than replace.
     */
    abstract ImmutableList.Builder<String> valuesBuilder();

    public Builder<T> value(String value) {
      valuesBuilder().add(value);
      return this;
    }

    public Builder<T> values(List<String> values) {
      valuesBuilder().addAll(values);
      return this;
    }

    abstract ImmutableList.Builder<String> fieldsBuilder();

    public Builder<T> field(String field) {
      fieldsBuilder().add(field);
      return this;
    }

    public Builder<T> fields(List<String> fields) {
      fieldsBuilder().addAll(fields);
      return this;
    }

    public abstract Builder<T> limit(int limit);

    public abstract Builder<T> typeToken(TypeToken<PaginatedMarkerResponse<T>> typeToken);

    public abstract IterableRequest<T> build();
  }
}
