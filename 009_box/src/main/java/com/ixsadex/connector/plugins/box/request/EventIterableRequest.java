/*
 * Walks an admin-log event stream page by page and hands each page of events to the caller as one
 * list. iterator() makes a fresh EventIterator, which starts from the configured stream position
 * and fetches the first page at once. On every fetch it builds a PaginatedStreamRequest with
 * stream type admin_logs and stores the next stream position from the response.
 * getLatestStreamPosition() reads that position from the most recent iterator, so iterator() must
 * be called before it.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.auto.value.AutoValue;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.response.Event;
import com.ixsadex.connector.plugins.box.response.PaginatedStreamResponse;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

@AutoValue
public abstract class EventIterableRequest implements Iterable<List<Event>> {

  /**
   * Replaced on each iterator() call; it stays null until the first call.
   */
  private EventIterator iterator;

  @Override
  public Iterator<List<Event>> iterator() {
    iterator = new EventIterator();
    return iterator;
  }

  /**
   * Returns the position after the last page fetched by the latest iterator, not the one given to
   * the builder. It throws NullPointerException if iterator() has not been called yet.
   */
  public String getLatestStreamPosition() {
    return iterator.streamPosition;
  }

  public abstract BoxAPIConnection connection();

  public abstract URLTemplate template();

  public abstract int limit();

  public abstract String streamPosition();

  public abstract String createdAfter();

  public abstract TypeToken<PaginatedStreamResponse> typeToken();

  public abstract List<String> eventTypes();

  public class EventIterator implements Iterator<List<Event>> {

    List<Event> page;
    String streamPosition;

    EventIterator() {
      streamPosition = streamPosition();

      loadNextPage();
    }

    /**
     * A checked BoxException cannot leave Iterator methods, so it is rethrown as a
     * BoxRuntimeException with the same message and error code.
     */
    private void loadNextPage() {
      PaginatedStreamResponse response;
      try {
        response = PaginatedStreamRequest.builder()
            .connection(connection())
            .template(template())
            .limit(limit())
            .streamType("admin_logs")
            .streamPosition(streamPosition)
            .eventTypes(eventTypes())
            .createdAfter(createdAfter())
            .build()
            .request(typeToken());
      } catch (BoxException e) {
        throw BoxRuntimeException.builder()
            .exception(e)
            .message(e.getMessage())
            .errorCode(e.errorCode())
            .build();
      }

      page = response.entries;
      streamPosition = response.nextStreamPosition;
    }

    @Override
    public boolean hasNext() {
      // A null page (already handed out) or an empty page triggers a fetch on each call. An empty
      // fetched page ends the iteration, although the stored position still advances to the
      // response's next position.
      if (page == null || page.isEmpty()) {
        loadNextPage();

        return !page.isEmpty();
      }

      return true;
    }

    @Override
    public List<Event> next() {
      // The constructor preloads the first page, so the first next() makes no request; each later
      // one fetches through hasNext() because the previous next() set page to null.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }

      // hand out the whole page and clear it so the next hasNext() fetches a new one
      try {
        return page;
      } finally {
        page = null;
      }
    }

  }

  public static Builder builder() {
    return new AutoValue_EventIterableRequest.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder connection(BoxAPIConnection connection);

    public abstract Builder template(URLTemplate template);

    public abstract Builder limit(int limit);

    public abstract Builder streamPosition(String streamPosition);

    public abstract Builder createdAfter(String createdAfter);

    public abstract Builder typeToken(TypeToken<PaginatedStreamResponse> typeToken);

    public abstract Builder eventTypes(List<String> eventTypes);

    abstract String streamPosition();

    abstract EventIterableRequest autoBuild();

    public EventIterableRequest build() {
      EventIterableRequest request = autoBuild();

      return request;
    }
  }
}
