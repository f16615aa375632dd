/*
 * Supplies a value of type T without arguments and without checked exceptions.
 */
package app.reflect;

@FunctionalInterface
public interface ValueSupplier<T> {

	T get();
}
