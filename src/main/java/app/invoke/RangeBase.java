/*
 * Stores two bounds and a comparator in final protected fields that are set once; the constructor
 * checks nothing, so null or reversed bounds are kept as given.
 */
package app.invoke;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Keeps a range's bounds and its comparator, which may be null, for subclasses.
 */
public class RangeBase<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  protected final T from;
  protected final T to;
  protected final Comparator<T> comparator;

  public RangeBase(T from, T to, Comparator<T> comparator) {
    this.from = from;
    this.to = to;
    this.comparator = comparator;
  }
}
