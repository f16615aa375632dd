/*
 * Hands out a Condition on request through its single getCondition method.
 */
package app.hooks;

public interface ConditionSource {
  public Condition getCondition();
}
