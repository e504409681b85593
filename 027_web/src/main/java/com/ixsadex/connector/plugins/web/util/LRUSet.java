/*
 * Backs the set with an access-ordered LRUCache behind one synchronized view, so an add beyond
 * maxSize evicts the element added or re-added longest ago, and iteration walks a snapshot.
 */
package com.ixsadex.connector.plugins.web.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A thread-safe set that keeps at most maxSize elements and drops the least recently used one
 * first.
 */
public class LRUSet<E> extends AbstractSet<E> {

  private final Set<E> set;

  public LRUSet(int maxSize) {
    // newSetFromMap stores elements as cache keys, so the cache's cap and eviction govern the set.
    this.set = Collections.synchronizedSet(Collections.newSetFromMap(new LRUCache<>(maxSize)));
  }

  @Override
  public boolean contains(Object o) {
    return set.contains(o);
  }

  @Override
  public boolean add(E e) {
    return set.add(e);
  }

  @Override
  public void clear() {
    set.clear();
  }

  @Override
  public Iterator<E> iterator() {
    // The copy is taken under the lock; later adds or evictions don't reach this iterator.
    final Iterator<E> it = new ArrayList<>(set).iterator();
    return new Iterator<E>() {
      private E last;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public E next() {
        return last = it.next();
      }

      @Override
      public void remove() {
        it.remove();
        set.remove(last);
      }
    };
  }

  @Override
  public int size() {
    return set.size();
  }
}
