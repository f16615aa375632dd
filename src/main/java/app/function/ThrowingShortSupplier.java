/*
 * Supplier of a primitive short whose getAsShort may throw checked E.
 */
package app.function;

@FunctionalInterface
public interface ThrowingShortSupplier<E extends Throwable>
{
    short getAsShort() throws E;
}
