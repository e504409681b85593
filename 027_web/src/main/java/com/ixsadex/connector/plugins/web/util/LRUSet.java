package com.ixsadex.connector.plugins.web.util;

import java.util.AbstractSet;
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
    return set.iterator();
  }

  @Override
  public int size() {
    return set.size();
  }
}
