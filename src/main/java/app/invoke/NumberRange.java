/*
 * Passes both bounds and the comparator unchanged to RangeBase, adding no state of its own.
 */
package app.invoke;

import java.util.Comparator;

public class NumberRange<N extends Number> extends RangeBase<N> {
  private static final long serialVersionUID = 1L;

  public NumberRange(N from, N to, Comparator<N> comparator) {
    super(from, to, comparator);
  }
}
