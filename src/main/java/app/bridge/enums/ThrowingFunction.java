/*
 * Declares a one-argument function whose apply may throw a checked exception E.
 */
package app.bridge.enums;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
   R apply(T input) throws E;
}
