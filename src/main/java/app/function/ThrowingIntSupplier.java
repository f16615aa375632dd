/*
 * Supplies an int and may throw the checked throwable E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingIntSupplier<E extends Throwable> { 

	int getAsInt() throws E;
}
