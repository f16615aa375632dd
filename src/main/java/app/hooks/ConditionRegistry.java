/*
 * Holds one public, mutable static ConditionSource that any code can set or read.
 */
package app.hooks;

public class ConditionRegistry {
  public static ConditionSource provider;
}
