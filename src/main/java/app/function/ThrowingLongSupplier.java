/*
 * Supplies a long and may throw the checked throwable E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingLongSupplier<E extends Throwable> {

	long getAsLong() throws E;
}
