/*
 * Declares a single check, isSatisfied, that reports whether something currently holds.
 */
package app.hooks;

public interface Condition {
  boolean isSatisfied();
}
