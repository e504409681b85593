package com.ixsadex.connectors.components.events;

import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps at most one event per object id; each page passed in is merged into the same map, so later
 * pages count as later events.
 */
public class EventsReducer {

  private static final Logger logger = LoggerFactory.getLogger(EventsReducer.class);

  private final Map<String, EventContext> events;

  private EventsReducer() {
    this.events = new HashMap<>();
  }

  public static EventsReducer create() {
    return new EventsReducer();
  }

  public <E extends EventContext> EventsReducer reduceEvents(Supplier<List<E>> list) {
    return reduceEvents(list.get());
  }

  public <E extends EventContext> EventsReducer reduceEvents(List<E> list) {
    reduce(list);
    return this;
  }

  public <E extends EventContext> EventsReducer reduceEvents(Iterator<List<E>> iterator) {
    iterator.forEachRemaining(this::reduce);
    return this;
  }

  /**
   * This is the live internal map, not a copy, so changes made through it affect later reductions
   * and emits.
   */
  public Map<String, EventContext> relevantEvents() {
    return events;
  }

  public void emitRelevantEvents(TypedEmitter ctx) {
    events
        .values()
        .forEach(
            event -> {
              ctx.emitCandidate(event::candidate);
            });
  }

  private <E extends EventContext> Map<String, EventContext> reduce(List<E> list) {
    // A copy is needed because the collector below writes into events itself while the entries are
    // streamed.
    Map<String, EventContext> old = new HashMap<>(this.events);
    Map<String, EventContext> current = reduceEventsObjectsPage(list);
    // The map supplier returns events, so results land in place. Old entries first meet themselves
    // (same type, kept), then each page event is merged in as the later one.
    return Stream.of(old, current)
        .flatMap(map -> map.entrySet().stream())
        .collect(
            Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (left, right) -> doReduction(left, right),
                () -> events));
  }

  private <E extends EventContext> Map<String, EventContext> reduceEventsObjectsPage(
      List<E> eventsObjectsPage) {

    // An empty page leaves events unchanged.
    if (eventsObjectsPage.isEmpty()) return Collections.emptyMap();

    // Each group keeps page order, so the fold below treats later list items as later events.
    Map<String, List<EventContext>> groups =
        eventsObjectsPage.stream().collect(Collectors.groupingBy(EventContext::objectId));
    return groups.values().stream()
        .map(this::findMostRelevant)
        .collect(Collectors.toMap(EventContext::objectId, e -> e));
  }

  private EventContext findMostRelevant(List<EventContext> events) {
    if (events.size() == 1) return events.get(0);
    // size > 1, some cases here of the multi events types for the same object id
    // to mitigate we will try to use the "most relevant"
    return findMostRelevant(events.get(0), events.subList(1, events.size()));
  }

  /**
   * Folds left to right, e.g. [FULL_INDEX, PARTIAL_INDEX, DELETE] gives FULL_INDEX, then DELETE.
   */
  private EventContext findMostRelevant(EventContext identity, List<EventContext> events) {
    return events.stream().reduce(identity, this::doReduction);
  }

  /**
   * Reduces two events of the same object: a full index followed by a partial index keeps the
   * full index, in every other case the later (right) event is used.
   *
   * @param left earlier event
   * @param right later event
   * @return The relevant event for left and right
   */
  private EventContext doReduction(EventContext left, EventContext right) {
    EventContext.EventType typeLeft = left.type();
    EventContext.EventType typeRight = right.type();
    logger.debug(
        "Reducing L{}/{} R{}/{}",
        left.objectId(),
        typeLeft,
        right.objectId(),
        typeRight);
    // Same type: the later event wins.
    if (typeLeft.equals(typeRight)) return right;
    if (typeLeft.equals(EventContext.EventType.FULL_INDEX)
        && typeRight.equals(EventContext.EventType.PARTIAL_INDEX)) {
      return left;
    }
    return right;
  }
}
